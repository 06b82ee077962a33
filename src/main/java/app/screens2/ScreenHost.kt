/*
 * Contract for a host that shows a Screen. It gives a title, shows errors, runs actions, handles
 * key presses and field focus, and binds fields by name; it also acts as an EventStateListener and
 * a StateHandler.
 */
package app.screens2

import android.view.KeyEvent
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.FormFieldView
import form.state.EventStateListener
import form.state.StateHandler

interface ScreenHost : EventStateListener, StateHandler {
    val title: String
    val screen: Screen?
    fun showError(error: String?)
    fun performAction(action: Action?, formField: FormField?)
    fun onKeyPressed(view: FormFieldView?, keyEvent: KeyEvent?): Boolean
    fun onFieldFocused(view: FormFieldView?)
    fun bindField(name: String?, formField: FormField?)
}
