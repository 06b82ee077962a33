/*
 * Builds the spoken description of a generic form field view and folds the field's label view into
 * it. The title key adds a fax prefix, and the qualifier picks the first usable text. The
 * secondary title marks clickable fields as buttons, and the hint explains how to activate the
 * field or reach its links.
 */
package accessibility

import android.view.View
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import app.ui.FormFieldUtils

open class FormFieldAccessibility(
        view: View,
        field: FormField?,
        private val labelView: FormTextLabelTextView?
) : BaseFieldAccessibility<View>(view, field) {

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

        // The label is hidden from accessibility so it is not read a second time; its text reaches
        // the user through getTitleQualifier.
        labelView?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun getTitleKey(): String? {
        field?.let {
            // Any field without the fax marker gets an empty string rather than null; null is
            // returned only when there is no field.
            return if (!it.params.contains("JalriRaOptionLabelFax")) {
                ""
            } else {
                "${formatString("Fax number")}\n"
            }
        }
        return null
    }

    override fun getTitleQualifier(): String? {
        field?.let {
            val titleString = FormFieldUtils.getAccessibilityOrTitle(it)
            val viewTitle = labelView?.text?.toString()

            // Takes the first non-blank candidate: with a blank title, label text "Email" and name
            // "email", the result is "Email".
            var title =
                    listOf(titleString, viewTitle, it.name).find { title ->
                        !title.isNullOrBlank()
                    }

            // Only when all three candidates are blank does the field's own view supply the text,
            // and only if that view is a label text view.
            if (title.isNullOrBlank()) {
                val fieldView = it.view
                if (fieldView is FormTextLabelTextView) {
                    title = fieldView.text.toString()
                }
            }
            return if (title.isNullOrBlank()) null else title
        }
        return null
    }

    override fun getSecondaryTitle(): String? {
        field?.let {
            if (it.action != null || it.clickActionListener != null) {
                return formatString("button")
            }
        }
        return null
    }

    override fun getHint2(): String? {
        return field?.let {
            if (!it.accessibilityHint.isNullOrBlank()) {
                it.accessibilityHint
            } else if (it.action == null && it.clickActionListener == null) {
                val links = it.links
                val titleText = it.title

                // A single link whose text equals the label is activated like the field itself.
                if (titleText != null && !links.isNullOrEmpty() && labelView != null && links.size == 1 &&
                                links[0].string.equals(labelView.text.toString(), ignoreCase = true)
                ) {
                    formatString("Double tap to activate")
                } else if ((titleText != null && !links.isNullOrEmpty() &&
                                links.any { link ->
                                    link.url != "http://bold" &&
                                            FormFieldUtils.titleContainsLink(it, link)
                                }) || (links?.size ?: 0) > 1
                ) {
                    formatString("Double tap and hold for links menu")
                } else {
                    null
                }
            } else {
                formatString("Double tap to activate")
            }
        }
    }
}
