/*
 * Supplies announcer text for a FieldLoadingView from its FormField: the title is the field's
 * accessibility label, the role word depends on whether that label is set, and the hint is a fixed
 * activation phrase.
 */
package accessibility

import app.accessibility.AccessibilityAnnouncer
import app.ui.FormatterProvider
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FieldLoadingView

class ButtonAccessibility2(view: FieldLoadingView,
                                private val field: FormField) :
    AccessibilityAnnouncer<FieldLoadingView>(view,
        FormatterProvider.getFormatter(),
        { SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode }) {

    override fun getSecondaryTitle(): String? {
        // A null or empty label makes the role read as floating action button.
        return formatString(if (!field.accessibilityLabel.isNullOrEmpty()) "button" else "Floating action button")
    }

    override fun getHint2(): String? {
        return formatString("Double tap to activate.")
    }

    override fun getTitle(): String? {
        return field.accessibilityLabel
    }
}
