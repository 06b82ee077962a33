/*
 * Applies a layout parsed from params to a LayoutView.
 */
package app.viewactions

import android.view.View
import layouts.LayoutView
import app.ui.ScreenParser
import fieldaction.FieldProperty
import form.state.PropertyHandler
import org.json.JSONObject

class UpdateLayoutHandler : PropertyHandler {
    override val type: FieldProperty.FieldPropertyType = FieldProperty.FieldPropertyType.UPDATE_LAYOUT

    override fun applyProperty(view: View, value: String?, params: JSONObject?) {
        if (view !is LayoutView || params == null) {
            return
        }
        // A null parse leaves the layout unchanged; unlike ResetLayoutHandler, applyLayout is
        // called with true as its second argument.
        val layout = ScreenParser.parseLayout(params, null, null) ?: return
        view.applyLayout(layout, true)
    }
}
