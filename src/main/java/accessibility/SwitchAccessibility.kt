package accessibility

import app.accessibility.AccessibilityAnnouncer
import app.ui.FormatterProvider
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.views.SwitchView

class SwitchAccessibility(view: SwitchView) : AccessibilityAnnouncer<SwitchView>(
    view, formatter = FormatterProvider.formatter, isActionable = ActionableSupplier
) {
    override val primaryText: String
        get() {
            // The spoken state follows the current checked state at announcement time.
            return if (accessibleView.isChecked()) {
                formatString("selected")
            } else {
                formatString("not selected")
            }
        }

    /**
     * The same toggle hint is given in both states.
     */
    override val hint: String? get() {
        return formatString("Double tap to toggle")
    }

    override val secondaryTitle: String
        get() = formatString("switch")

    private object ActionableSupplier : () -> Boolean {
        override fun invoke(): Boolean {
            return SdkTracker.isVoiceAssistantEnabled && !SdkTracker.debugMode
        }
    }
}
