package accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.accessibility.AccessibilityAnnouncer
import app.ui.FormFieldUtils
import app.ui.FormatterProvider
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FormField

/**
 * Shared announcer for form fields. A null field keeps the base node info and gives no title key.
 */
open class BaseFieldAccessibility<V : View>(accessibleView: V,
                                            protected val field: FormField?,
                                            protected val isActionable: () -> Boolean = { false }) :
    AccessibilityAnnouncer<V>(accessibleView,
        FormatterProvider.getFormatter(),
        { SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode }) {

    override fun notifyNodeInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        super.notifyNodeInfoListeners(host, info)

        // Node info is adjusted only after the superclass listeners have run, so these overrides
        // win.
        field?.run {
            // treat fields with action listeners as buttons
            if (action != null || clickActionListener != null || isActionable()) {
                info.setClassName(Button::class.qualifiedName)
            }

            // mark heading fields as headings
            if (params?.contains("JalriRaOptionHeading") == true) {
                info.setHeading(true)
            }
        }
        // A view that takes no input is read as disabled.
        info.isEnabled = accessibleView.isViewEnabled()
    }

    /**
     * Whether the field's view takes input; subclasses tell it for views whose own enabled flag
     * doesn't.
     */
    protected open fun V.isViewEnabled(): Boolean = isEnabled

    override fun getTitleKey(): String? {
        return field?.run {
            // The first non-blank of accessibility title, text and name is used. If all are blank
            // the result is null.
            listOf(FormFieldUtils.getAccessibilityOrTitle(this), text, name)
                .firstOrNull { !it.isNullOrBlank() }
        }
    }
}
