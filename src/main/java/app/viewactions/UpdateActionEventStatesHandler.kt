/*
 * Replaces the action event states on a FormElement's field with the "actionEventStates" array
 * from params.
 */
package app.viewactions

import android.view.View
import app.ui.FormElement
import app.ui.util.setActionEventStates
import fieldaction.FieldProperty
import form.state.PropertyHandler
import org.json.JSONObject

class UpdateActionEventStatesHandler : PropertyHandler {
    override val type = FieldProperty.FieldPropertyType.UPDATE_ACTION_EVENT_STATES

    override fun applyProperty(view: View, value: String?, params: JSONObject?) {
        if (view !is FormElement || params == null || !params.has("actionEventStates")) {
            return
        }

        // optJSONArray returns null when the key holds something other than an array, and that
        // null is passed on to setActionEventStates.
        val actionEventStates = params.optJSONArray("actionEventStates")
        view.field?.setActionEventStates(actionEventStates)
    }

}
