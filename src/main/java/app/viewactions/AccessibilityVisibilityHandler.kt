package app.viewactions

import android.view.View
import app.ui.logError
import app.ui.util.hideFromAccessibility
import app.ui.util.restoreImportantForAccessibility
import fieldaction.FieldProperty
import form.state.PropertyHandler
import org.json.JSONObject

class AccessibilityVisibilityHandler : PropertyHandler {
    override val type = FieldProperty.FieldPropertyType.ACCESSIBILITY_VISIBILITY

    override fun applyProperty(view: View, value: String?, params: JSONObject?) {
        // Only the exact strings "visible" and "hide" are handled; any other value, including
        // null, is logged as an error and the view is left unchanged.
        when (value) {
            "visible" -> view.restoreImportantForAccessibility()
            "hide" -> view.hideFromAccessibility()
            else -> logError("Unknown accessibility visibility param: $value")
        }
    }
}
