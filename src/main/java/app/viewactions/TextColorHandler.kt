/*
 * Sets text color from the TEXT_COLOR value, resolving the string through PulseColors against the
 * view's context.
 */
package app.viewactions

import android.view.View
import android.widget.TextView
import formfields.FormFieldView
import com.gardafen.members.sdk.views.CtaFieldView
import fieldaction.FieldProperty
import form.state.PropertyHandler
import app.util.StringUtils
import app.ui.PulseColors
import org.json.JSONObject

class TextColorHandler : PropertyHandler {
    override val type = FieldProperty.FieldPropertyType.TEXT_COLOR

    override fun applyProperty(view: View, value: String?, params: JSONObject?) {
        // Null or blank values leave the current color unchanged.
        if (value == null || StringUtils.isBlank(value)) {
            return
        }

        // Plain TextViews are colored directly; form and CTA field views have their label colored
        // instead, and other view types are ignored.
        val textView: TextView = when (view) {
            is TextView -> view
            is FormFieldView -> view.label
            is CtaFieldView -> view.label
            else -> return
        }

        val context = view.context ?: return
        textView.setTextColor(PulseColors.resolveColor(context, value))
    }
}
