/*
 * Restores a view to the layout stored on its own field when RESET_LAYOUT is applied.
 */
package app.viewactions

import android.view.View
import app.ui.FormElement
import layouts.LayoutView
import fieldaction.FieldProperty
import form.state.PropertyHandler
import org.json.JSONObject

class ResetLayoutHandler : PropertyHandler {
    override val type: FieldProperty.FieldPropertyType = FieldProperty.FieldPropertyType.RESET_LAYOUT

    override fun applyProperty(view: View, value: String?, params: JSONObject?) {
        // The view must be both a FormElement, to reach its field, and a LayoutView, to apply the
        // layout.
        if (view !is FormElement || view !is LayoutView) {
            return
        }
        val layout = view.field.layout ?: return
        view.applyLayout(layout)
    }
}
