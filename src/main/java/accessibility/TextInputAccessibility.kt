/*
 * Describes a FormEditText inside its FormFieldView container. The container supplies the helper
 * text and error view, and the edit text supplies the value. getPrimaryText chooses between an
 * error notice, a blank notice and the value; for password fields it gives only the value's
 * length. The role word marks search fields as autocomplete.
 */
package accessibility

import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.ui.util.localizeDateFormat
import app.ui.util.toStringOrEmpty
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormEditText
import com.gardafen.members.sdk.views.FormFieldView

class TextInputAccessibility(private val containerView: FormFieldView,
                                  view: FormEditText,
                                  field: FormField?) :
    BaseFieldAccessibility<FormEditText>(view, field) {

    private fun getHelperHint(): String? {
        return containerView.helperText?.trim()?.takeIf { it.isNotBlank() }?.let {
            it.localizeDateFormat()?.run {
                formatString("Expected format %s.", this)
            }
        }
    }

    override fun getPrimaryText(): String? {
        // A non-empty hint gets a period and space before the state text.
        val prefix = getHelperHint().let { if (it.isNullOrEmpty()) "" else "$it. " }

        return when {
            containerView.errorView.visibility == View.VISIBLE ->
                prefix+formatString("Invalid entry.")
            accessibleView.text.isNullOrEmpty() ->
                prefix+formatString("Blank")
            else -> {
                val value = toStringOrEmpty(accessibleView.text)
                val isPassword = field?.params?.contains("JalriRaOptionPassword") ?: false

                // Password fields drop the helper prefix and give only the length: a 6-character
                // value reads as Text masked, then Value: 6 characters.
                if (!isPassword)
                    prefix+formatString("Value: %s", value)
                else
                    formatString("Text masked")+". "+formatString(
                        "Value: %s characters",
                        value.length)
            }
        }
    }

    override fun getSecondaryTitle(): String? {
        val isSearch = field?.params?.contains("JalriRaOptionSearch") ?: false
        return formatString(if (isSearch) "Autocomplete input box" else "Input box")
    }

    /**
     * Runs after the superclass defaults so that setTooltipText(null) is applied last.
     */
    override fun applyNodeInfoDefaults(host: View, info: AccessibilityNodeInfoCompat) {
        super.applyNodeInfoDefaults(host, info)
        info.setTooltipText(null)
    }
}
