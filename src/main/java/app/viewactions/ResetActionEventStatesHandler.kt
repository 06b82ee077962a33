/*
 * Clears the action event states on the field behind a FormElement view when
 * RESET_ACTION_EVENT_STATES is applied.
 */
package app.viewactions

import android.view.View
import app.ui.FormElement
import app.ui.util.clearActionEventStates
import fieldaction.FieldProperty
import form.state.PropertyHandler
import org.json.JSONObject

class ResetActionEventStatesHandler : PropertyHandler {
    override val type = FieldProperty.FieldPropertyType.RESET_ACTION_EVENT_STATES

    override fun applyProperty(view: View, value: String?, params: JSONObject?) {
        if (view !is FormElement) {
            return
        }
        // A view whose field is null is skipped by the safe call.
        view.field?.clearActionEventStates()
    }

}
