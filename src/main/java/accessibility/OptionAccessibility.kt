/*
 * Builds the spoken label for one checkbox or radio option. getTitle merges the option's label, or
 * its text and description, with its checked state and its place in the list. getSecondaryTitle
 * names the role from the mode, and getHint2 says whether the option can be activated.
 */
package accessibility

import app.accessibility.AccessibilityAnnouncer
import app.ui.FormatterProvider
import app.ui.util.localizeOrEmpty
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.views.CheckBoxFieldButton

class OptionAccessibility(view: CheckBoxFieldButton,
                          private val mode: CheckBoxFieldButton.CheckboxMode,
                          private val fieldOption: FieldOption,
                          private val position: Int) :
    AccessibilityAnnouncer<CheckBoxFieldButton>(view,
        FormatterProvider.getFormatter(),
        { SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode }) {

    private fun getPositionText(): String? {
        // Position is given only when the option's field has more than one option; otherwise it is
        // null and listOfNotNull drops it. Example: position 2 with 3 options gives 2 of 3.
        return fieldOption.field?.options?.takeIf { it.size > 1 }?.let {
            formatString("%s of %s",
                position,
                it.size)
        }
    }

    private fun getCheckedState(): String {
        return localizeOrEmpty(if (accessibleView.isChecked) "Checked." else "Not checked.")
    }

    override fun getHint2(): String? {
        return formatString(
            if (!accessibleView.isEnabled)
                "Not active."
            else
                "Double tap to activate."
        )
    }

    override fun getSecondaryTitle(): String? {
        return formatString(
            when (mode) {
                CheckBoxFieldButton.CheckboxMode.MODE_CHECKBOX -> "checkbox"
                CheckBoxFieldButton.CheckboxMode.MODE_RADIOBUTTON -> "radio button"
            }
        )
    }

    override fun getTitle(): String? {
        // "%@" marks where the checked state and position are inserted
        val accessibilityLabel = fieldOption.accessibilityLabel.takeUnless { it.isNullOrEmpty() }
            ?: listOf(fieldOption.text, fieldOption.description, "%@")
                .filter { it.isNotEmpty() }
                .joinToString(", ")
        val description = listOfNotNull(getCheckedState(), getPositionText())
            .joinToString(", ")

        // A custom label that has no placeholder stays as it is, so the checked state and position
        // are not read for it.
        return accessibilityLabel.replace("%@", description)
    }
}
