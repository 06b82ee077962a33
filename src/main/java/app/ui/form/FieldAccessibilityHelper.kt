package app.ui.form

import accessibility.FormFieldAccessibility
import android.view.View
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

/**
 * Accessibility helper for FieldContainerView.
 * Handles container-specific accessibility logic:
 * - "Container" text only appended if accessibilityLabel is not defined
 * - Hint shows navigation message only when accessibilityLabel not defined
 */
class FieldAccessibilityHelper(
    view: View,
    field: FormField?,
    label: FormTextLabelTextView?,
    private val container: FieldContainerView
) : FormFieldAccessibility(view, field, label) {

    /**
     * Whether the container has an explicit accessibilityLabel defined.
     * When true, we should NOT append "Container" or navigation hints.
     */
    private val hasAccessibilityLabel: Boolean
        get() {
            // A blank label counts as absent, so the container falls back to its generated text.
            val label = container.field.accessibilityLabel
            return label != null && !label.isBlank()
        }

    override fun getHint2(): String? {
            if (hasAccessibilityLabel) return super.getHint2()

            val field = container.field
            val params = field?.params
            // This option suppresses the inner-view navigation hint.
            val hideHint = params?.contains("JalriRaOptionFocusForWrapperOnly") == true
            if (hideHint) return super.getHint2()

            // The base hint is added only while the view is enabled.
            return formatString("%s. %s",
                "Swipe right to navigate inner views",
                if (accessibleView.isEnabled) super.getHint2() ?: "" else ""
            )
        }

    override fun getPrimaryText(): String? {
            val fieldLayouts = container.field.fieldLayouts
            // A null layout list counts as zero, which yields a null primary text.
            val numLayoutFields = fieldLayouts?.size ?: 0
            var primaryText: String? = null

            if (!hasAccessibilityLabel && numLayoutFields > 0) {
                primaryText = buildString {
                    // Joins the subfields of the first layout, using the title unless blank and
                    // the text otherwise.
                    append(
                        fieldLayouts[0]?.containerFields?.joinToString(". ") { subField ->
                            (subField.title?.takeIf { !it.isBlank() } ?: subField.text)
                        } ?: ""
                    )
                    if (!accessibleView.isEnabled) {
                        // Added straight after the joined text, with no separator.
                        append(formatString("Disabled"))
                    }
                }
            }
            return primaryText
        }

    override fun getSecondaryTitle(): String? = when {
            hasAccessibilityLabel -> super.getSecondaryTitle()
            // only show "Container" when accessibilityLabel is absent
            else -> ". " + formatString("Container")
        }

    override fun getTitle(): String? = when {
            // With a label present it replaces the title, and the generated primary text is null.
            hasAccessibilityLabel -> container.field.accessibilityLabel
            else -> null
        }
}
