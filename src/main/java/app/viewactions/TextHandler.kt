/*
 * Replaces a TextView's text with the TEXT value; other views are ignored.
 */
package app.viewactions

import android.view.View
import android.widget.TextView
import fieldaction.FieldProperty
import form.state.PropertyHandler
import org.json.JSONObject

class TextHandler : PropertyHandler {
    override val type = FieldProperty.FieldPropertyType.TEXT

    override fun applyProperty(view: View, value: String?, params: JSONObject?) {
        if (view is TextView) {
            // A null value clears the text, since TextView treats null text as empty.
            view.text = value
        }
    }
}
