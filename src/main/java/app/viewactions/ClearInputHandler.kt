/*
 * Handles CLEAR_INPUT by resetting the view itself, ignoring value and params.
 */
package app.viewactions

import android.view.View
import android.widget.EditText
import com.gardafen.members.sdk.views.DropDownView
import fieldaction.FieldProperty
import form.state.PropertyHandler
import org.json.JSONObject

class ClearInputHandler : PropertyHandler {
    override val type = FieldProperty.FieldPropertyType.CLEAR_INPUT

    override fun applyProperty(view: View, value: String?, params: JSONObject?) {
        // EditText gets empty text and DropDownView goes back to index 0; any other view type is
        // left unchanged.
        when (view) {
            is EditText -> view.setText("")
            is DropDownView -> view.setSelection(0)
        }
    }
}
