/*
 * Builds the screen-reader announcement for a form text label. The title falls back from the
 * field's accessibility label to a plain title, the view's text and then the field name, while the
 * role and hint depend on whether the field has an action, a click listener or links. Whether a
 * long-press links menu exists is worked out once from the field's links and kept in hasLinkMenu.
 * The hint reads that flag, and the node-info hook sets the host's long-click state to match it.
 */
package accessibility

import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.ui.FormFieldUtils
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

class FormTextLabelAccessibility(
    view: FormTextLabelTextView,
    field: FormField?,
    isActionable: () -> Boolean = AlwaysFalseSupplier
) : BaseFieldAccessibility<FormTextLabelTextView>(view, field, isActionable) {

    /**
     * Computed once during construction, so it reflects the field's links as they were at that
     * moment.
     */
    private val hasLinkMenu: Boolean = computeHasLinkMenu(field)

    init {
        // Makes the label a node that accessibility services visit, not one they may skip.
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun getTitleKey(): String? {
            // Any non-null accessibility label is used, even a blank one; a blank label then falls
            // through to the check below.
            var value = this.field?.accessibilityLabel
            if (value == null) {
                // The title is only used when it carries no markup or link formatting.
                value = this.field?.let { formField ->
                    val params = formField.params
                    formField.title?.takeIf {
                        params?.contains("JalriRaOptionHTML") != true &&
                            params?.contains("JalriRaOptionMarkdown") != true &&
                            params?.contains("JalriRaOptionIsLink") != true
                    }
                } ?: accessibleView.text?.toString() ?: this.field?.name
            }
            if (value.isNullOrBlank()) {
                (this.field?.view as? FormTextLabelTextView)?.let {
                    value = it.text.toString()
                }
            }
            if (value.isNullOrBlank()) {
                // A blank result gives null rather than an empty string.
                return null
            }
            return value
        }

    override fun getSecondaryTitle(): String? {
            val formField = this.field
            // The button role is announced when the field has an action, a click listener, or the
            // isActionable supplier returns true; the default supplier always returns false.
            return if (formField != null && (formField.action != null || formField.clickActionListener != null || isActionable())) formatString("button") else null
        }

    override fun getHint2(): String? {
            val formField = this.field
            val shouldActivate = if (formField == null) {
                false
            } else if (formField.action == null && formField.clickActionListener == null) {
                val links = formField.links
                links != null && formField.title != null
                    && links.isNotEmpty()
                    && links.size == 1
                    && links.first().string.equals(formField.text.toString(), ignoreCase = true)
            } else true

            // The date-picker case is detected from the grandparent view's field params, not from
            // this label's own field.
            val isDateSelectionField = when(val parent = accessibleView.parent?.parent) {
                is FormFieldView -> {
                    parent.field?.params?.contains("JalriRaOptionDatePicker") == true
                }
                else -> {
                    false
                }
            }

            // The first matching case wins. For example, a field with two links and no action has
            // shouldActivate false and hasLinkMenu true, so the links-menu hint is used.
            return when {
                shouldActivate -> formatString("Double tap to activate")
                hasLinkMenu -> formatString("Double tap and hold for links menu")
                isDateSelectionField -> formatString("Double tap to change %s dropdown selection", getTitle().orEmpty())
                else -> null
            }
        }

    override fun notifyNodeInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        super.notifyNodeInfoListeners(host, info)
        // Runs after the base has filled the node, and only when the view has accessible links and
        // a field is present. It then sets long-click to follow hasLinkMenu.
        if (accessibleView.hasAccessibleLinks() && field != null) {
            if (!hasLinkMenu) {
                host.isLongClickable = false
                // Also stops any long press that is already pending, so no menu opens.
                host.cancelLongPress()
            } else {
                host.isLongClickable = true
            }
        }
    }

    private fun computeHasLinkMenu(field: FormField?): Boolean {
        if (field == null) {
            return false
        }
        val links = field.links

        // True when the title is non-null and any link other than the fixed marker URL is found in
        // the title by FormFieldUtils.titleContainsLink.
        val hasLinkMenuTitle = links != null
            && field.title != null
            && links.isNotEmpty()
            && links.any { link ->
                link.url != "http://bold"
                    && FormFieldUtils.titleContainsLink(field, link)
            }

        // The && binds tighter than ||, so this reads as hasLinkMenuTitle || (links != null &&
        // links.size > 1); any two links are enough.
        return hasLinkMenuTitle ||
            links != null && links.size > 1
    }

    /**
     * Default supplier for callers that give no extra actionable signal.
     */
    private object AlwaysFalseSupplier : () -> Boolean {
        override fun invoke() : Boolean {
            return false
        }
    }

}
