/*
 * Enables or disables the view from the IS_ENABLED value.
 */
package app.viewactions

import android.view.View
import fieldaction.FieldProperty
import form.state.PropertyHandler
import org.json.JSONObject

class EnabledHandler : PropertyHandler {
    override val type = FieldProperty.FieldPropertyType.IS_ENABLED

    override fun applyProperty(view: View, value: String?, params: JSONObject?) {
        // Only "true", in any letter case, enables the view; null or any other text disables it.
        view.isEnabled = value.toBoolean()
    }
}
