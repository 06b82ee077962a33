/*
 * Reads a FormFieldView whose field is a plain input box, an option list or a date picker.
 * getPrimaryText joins the prefix from setPrefix, a localized expected format from the helper
 * text, and either an error notice or the current selection. getHint2 and getSecondaryTitle choose
 * their wording from the same three cases.
 */
package accessibility

import android.view.View
import app.ui.util.localizeDateFormat
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormFieldView

class TextFieldAccessibility(view: FormFieldView, field: FormField?) :
    BaseFieldAccessibility<FormFieldView>(view, field) {

    /**
     * Stays empty until setPrefix is called; otherwise it ends in a period and a space.
     */
    private var prefix = ""

    private fun hasDatePicker(): Boolean {
        return field?.params?.contains("JalriRaOptionDatePicker") ?: false
    }

    private fun getHelperHint(): String? {
        return accessibleView.helperText?.trim()?.takeIf { it.isNotBlank() }?.let {
            it.localizeDateFormat()?.run {
                formatString("Expected format %s.", this)
            }
        }
    }

    override fun getPrimaryText(): String? {
        var description = getHelperHint() ?: ""

        // An error notice takes priority and is added after the helper hint.
        if (accessibleView.errorView.visibility == View.VISIBLE) {
            description += ". " + formatString("Invalid entry.")
        } else if (field?.options.isNullOrEmpty() && !hasDatePicker()) {
            // don't specify anything for plain input boxes
        } else {
            // Fields with options or a date picker read as a dropdown, and this replaces the
            // helper hint. Example: text Blue gives Dropdown. Blue selected.
            description = if (accessibleView.text.isNotBlank()) {
                formatString(
                    "Dropdown.")+ " "+ formatString(
                    "%s selected.",
                    accessibleView.text
                )
            } else {
                formatString("Dropdown.")
            }
        }

        return prefix+description
    }

    override fun getHint2(): String? {
        return formatString(when {
            accessibleView.errorView.visibility == View.VISIBLE &&
                    field?.options?.isNotEmpty() == true -> "Double tap to activate."
            (field?.options?.isNotEmpty() == true || hasDatePicker()) -> {
                if (accessibleView.text.isBlank()) "Double tap to activate."
                else "Double tap to change selection."
            }
            else -> "Swipe right for input."
        })
    }

    override fun getSecondaryTitle(): String? {
        return if (field?.options.isNullOrEmpty() && !hasDatePicker())
            formatString("field")
        else null
    }

    fun setPrefix(value: String) {
        // Example: Step 1 becomes Step 1 with a period and space, Done. only gains a space, and
        // blank input clears the prefix.
        prefix = value.trim().takeIf { it.isNotBlank() }?.let {
            when {
                it.endsWith(".") -> "$it "
                else -> "$it. "
            }
        } ?: ""
    }
}
