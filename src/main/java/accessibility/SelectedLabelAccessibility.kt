/*
 * Announces a selectable FormFieldCell as a button, using the visibility of a left bar as its
 * selected state. The title prefers the field's accessibility label, and the hint adds the label
 * view's content description.
 */
package accessibility

import android.view.View
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormFieldCell
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

/**
 * Custom accessibility handling for FormFieldCell objects that have a selectable state.
 */
class SelectedLabelAccessibility(
    view: FormFieldCell,
    field: FormField,
    private val label: FormTextLabelTextView?,
    private val leftBar: View
) : BaseFieldAccessibility<FormFieldCell>(view, field) {

    override fun getHint2(): String? {
            // Only VISIBLE counts as selected; both INVISIBLE and GONE give the unselected hint.
            return if (leftBar.visibility == View.VISIBLE) {
                // Announce the selected state before the cell's content description.
                formatString("Selected.") + " ${contentDescriptionText} ${formatString("Double tap to return.")}"
            } else {
                "$contentDescriptionText ${formatString("Double tap to activate.")}"
            }
        }

    override fun getTitle(): String? {
            val formField = this.field
            if (formField != null) {
                val label = formField.accessibilityLabel
                // An empty label is skipped, as well as a null one, so the field title is used
                // instead; that title may itself be null.
                if (!label.isNullOrEmpty()) {
                    return label
                }
            }
            return this.field?.title
        }

    override fun getSecondaryTitle(): String? = formatString("button")

    /**
     * Gives an empty string when there is no label view or it has no content description.
     */
    private val contentDescriptionText: String
        get() = label?.contentDescription?.toString() ?: ""

}
