/*
 * Supplies the spoken description of a call-to-action field view on top of BaseFieldAccessibility.
 * The title comes from the form field or, failing that, the label text, with a spoken prefix when
 * the field's params mark a call or fax option. The role is "button", and the hint depends on the
 * field's action type. Accessibility events are filled from the label, and node info reports the
 * Button class.
 */
package accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.CtaFieldView
import app.ui.FormFieldUtils

class ButtonAccessibility(
    view: CtaFieldView,
    field: FormField?,
    private val label: TextView
) : BaseFieldAccessibility<CtaFieldView>(view, field) {

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun getTitleKey(): String? {
        // A field whose accessibility-or-title lookup returns null still falls back to the label
        // text.
        val title = field?.let { FormFieldUtils.getAccessibilityOrTitle(it) } ?: label.text?.toString()
        val prefix = field?.params?.let { params ->
            if (params.contains("JalriRaOptionButtonCall")) {
                formatString("Call number")
            } else if (params.contains("JalriRaOptionButtonFax")) {
                formatString("Fax number")
            } else {
                ""
            }
        } ?: ""
        // A blank title gives null even when a prefix is set. Otherwise the prefix and title are
        // joined around a newline, so with no field and label "Pay" the result is " \n Pay".
        return title?.takeUnless { it.isBlank() }?.let { "$prefix \n $it" }
    }

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        label.onPopulateAccessibilityEvent(event)
    }

    override fun dispatchPopulateAccessibilityEvent(host: View, event: AccessibilityEvent): Boolean {
        onPopulateAccessibilityEvent(host, event)
        return false
    }

    override fun getSecondaryTitle(): String? {
        return formatString("button")
    }

    override fun getHint2(): String? {
        return if (field?.action?.type == "alert") {
            formatString("Dimmed")
        } else {
            formatString("Double tap to activate")
        }
    }

    override fun CtaFieldView.isViewEnabled(): Boolean {
        return isEnabled
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // Set after the defaults so that services treat the view as a standard button.
        info.setClassName(Button::class.qualifiedName)
    }
}
