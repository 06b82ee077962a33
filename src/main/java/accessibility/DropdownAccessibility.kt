/*
 * Describes a DropDownView to the announcer. The title key is the word Dropdown followed by the
 * field's accessibility or title text, the qualifier is the field text, and the primary text reads
 * the current selection.
 */
package accessibility

import app.accessibility.AccessibilityAnnouncer
import app.ui.FormFieldUtils
import app.ui.FormatterProvider
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.DropDownView

class DropdownAccessibility(dropDown: DropDownView,
                            private val field: FormField,
                            private val selectedValue: () -> String) :
    AccessibilityAnnouncer<DropDownView>(dropDown,
        FormatterProvider.getFormatter(),
        { SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode }) {

    // selectedValue is called on every request, so the announced value follows the latest
    // selection.
    override fun getPrimaryText(): String? {
        return formatString("Value %s", selectedValue())
    }

    override fun getTitleKey(): String? {
        // A null title falls back to an empty string so the format still gets its argument.
        return formatString("Dropdown %s", FormFieldUtils.getAccessibilityOrTitle(field) ?: "")
    }

    override fun getTitleQualifier(): String? {
        return field.text
    }
}
