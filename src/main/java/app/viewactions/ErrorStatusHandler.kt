/*
 * Applies IS_ERROR_STATUS to views that implement ErrorDisplayable.
 */
package app.viewactions

import android.view.View
import app.ui.ErrorDisplayable
import app.ui.util.setFlagged
import fieldaction.FieldProperty
import form.state.PropertyHandler
import app.util.StringUtils
import org.json.JSONObject

class ErrorStatusHandler : PropertyHandler {
    override val type: FieldProperty.FieldPropertyType = FieldProperty.FieldPropertyType.IS_ERROR_STATUS

    override fun applyProperty(view: View, value: String?, params: JSONObject?) {
        if (view !is ErrorDisplayable) {
            return
        }
        // A null value, or a null from parseBooleanOrNull, skips both calls; otherwise
        // setFlagged(true) runs even when the status being set is false.
        value?.lowercase()?.let { StringUtils.parseBooleanOrNull(it) }?.let { flagged ->
            view.setFlagged(true)
            view.setErrorStatus(flagged)
        }
    }

}
