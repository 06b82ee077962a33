/*
 * Applies one kind of field property to a view, and exposes the type that providers match on.
 */
package form.state

import android.view.View
import fieldaction.FieldProperty.FieldPropertyType
import org.json.JSONObject

/** Interface for handling field properties. */
interface PropertyHandler {
        val type: FieldPropertyType?
        fun applyProperty(view: View, value: String?, data: JSONObject?)
}
