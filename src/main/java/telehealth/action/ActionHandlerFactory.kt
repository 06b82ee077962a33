/*
 * Turns an action and optional form field into a handler, or null if unsupported.
 */
package telehealth.action

import navigation.ActionHandler
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.FormField

interface ActionHandlerFactory {
    fun createHandler(action: Action, formField: FormField?): ActionHandler?
}
