/*
 * Declares what every form field's UI container must expose: one display status, its text and
 * value, an optional icon and status view group, change and async-validation listeners, and
 * switches for focusability and enabled state.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import android.view.ViewGroup
import app.ui.CallbackListener

interface FieldContainer {
    var status: FieldStatus
    var text: String
    var bypassIsValid: Boolean
    val leftIcon: View?
    val statusContainer: ViewGroup?
    var itemChangedListener: DropDownField.ItemChangedListener?
    var fieldValue: String?

    fun setContainerFocusable(focusable: Boolean)
    fun setContainerFocusableInTouchMode(focusable: Boolean)
    var asyncValidationListener: CallbackListener?
    fun setContainerEnabled(enabled: Boolean)

    /** Mutually exclusive state of the field UI container  */
    enum class FieldStatus {
        DEFAULT, WARNING, ERROR, FOCUSED, VIEW_ONLY, DISABLED
    }
}
