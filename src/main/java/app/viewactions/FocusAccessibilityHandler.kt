/*
 * Moves accessibility focus to the target view whenever FOCUS_ACCESSIBILITY is applied; value and
 * params are ignored, so any payload triggers it.
 */
package app.viewactions

import android.view.View
import app.ui.util.setAccessibilityFocus
import fieldaction.FieldProperty
import form.state.PropertyHandler
import org.json.JSONObject

class FocusAccessibilityHandler : PropertyHandler {
    override val type = FieldProperty.FieldPropertyType.FOCUS_ACCESSIBILITY

    override fun applyProperty(view: View, value: String?, params: JSONObject?) {
        view.setAccessibilityFocus()
    }
}
