/*
 * Announces a SwitchView with the switch role, its checked state as "selected" or "not selected",
 * and a toggle hint. The state is read from the view each time, so the text follows the switch
 * after it is toggled.
 */
package accessibility

import app.accessibility.AccessibilityAnnouncer
import app.ui.FormatterProvider
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.views.SwitchView

class SwitchAccessibility(view: SwitchView) : AccessibilityAnnouncer<SwitchView>(
    view, FormatterProvider.getFormatter(), ActionableSupplier
) {
    override fun getPrimaryText(): String {
            return if (accessibleView.isChecked()) {
                formatString("selected")
            } else {
                formatString("not selected")
            }
        }

    override fun getHint2(): String? {
        return formatString("Double tap to toggle")
    }

    override fun getSecondaryTitle(): String = formatString("switch")

    /**
     * Actionable only while the voice assistant is enabled and debug mode is off.
     */
    private object ActionableSupplier : () -> Boolean {
        override fun invoke(): Boolean {
            return SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode
        }
    }
}
