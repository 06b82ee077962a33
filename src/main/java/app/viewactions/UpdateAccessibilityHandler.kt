/*
 * Sets the accessibility label of a FormElement's field from the "label" entry in params.
 */
package app.viewactions

import android.view.View
import app.ui.FormElement
import fieldaction.FieldProperty
import form.state.PropertyHandler
import org.json.JSONObject

class UpdateAccessibilityHandler : PropertyHandler {
    override val type = FieldProperty.FieldPropertyType.UPDATE_ACCESSIBILITY

    override fun applyProperty(view: View, value: String?, params: JSONObject?) {
        if (view !is FormElement || params == null) {
            return
        }
        // If params has no "label", optString yields an empty string and that is assigned.
        view.field.accessibilityLabel = params.optString("label")
    }
}
