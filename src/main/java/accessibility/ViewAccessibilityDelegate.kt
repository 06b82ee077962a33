/*
 * Gives any View the shared announcer behaviour and forces its node to be marked important for
 * accessibility.
 */
package accessibility

import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.accessibility.AccessibilityAnnouncer
import app.ui.FormatterProvider
import com.gardafen.members.sdk.SdkTracker

/**
 * A delegate for adding accessibility features dynamically
 * to a given [View].
 */
class ViewAccessibilityDelegate(
    view: View
) : AccessibilityAnnouncer<View>(view, FormatterProvider.getFormatter(), ActionableSupplier) {

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)

        // Set after the base call, so the node ends up marked important whatever the base set.
        info.setImportantForAccessibility(true)
    }

    /**
     * Actionable only while the voice assistant is enabled and debug mode is off.
     */
    private object ActionableSupplier : () -> Boolean {
        override fun invoke(): Boolean {
            return SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode
        }
    }
}
