/*
 * Replaces the action of a FormElement's field with one parsed from the "action" object in params.
 */
package app.viewactions

import android.view.View
import app.ui.FormElement
import app.ui.ScreenParser
import fieldaction.FieldProperty
import form.state.PropertyHandler
import org.json.JSONObject

class UpdateActionHandler : PropertyHandler {
    override val type = FieldProperty.FieldPropertyType.UPDATE_ACTION

    override fun applyProperty(view: View, value: String?, params: JSONObject?) {
        if (view !is FormElement || params == null || !params.has(ACTION)) {
            return
        }
        view.field?.let { field ->
            val parsedAction = params.optJSONObject(ACTION)?.let { ScreenParser.parseStandaloneAction(it) }
            field.action = parsedAction
        }
    }

    private companion object {
        const val ACTION = "action"
    }
}
