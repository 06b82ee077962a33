/*
 * Gives form field views shared accessibility behaviour. Accessibility services see a widget class
 * name picked by the subclass. The title comes from the field's accessibility label or else the
 * visible label, and there is a double-tap activation hint. The lambda enables announcements only
 * while the voice assistant is on and debug mode is off.
 */
package telehealth.accessibility

import android.view.View
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.accessibility.AccessibilityAnnouncer
import app.ui.FormatterProvider
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.BaseFieldView
import kotlin.reflect.KClass

abstract class BaseAccessibilityDelegate<V : BaseFieldView>(
    view: V,
    private val itemData: FormField?,
    private val label: TextView
) : AccessibilityAnnouncer<V>(view, FormatterProvider.getFormatter(), { SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode }) {
    override fun notifyNodeInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        super.notifyNodeInfoListeners(host, info)
        info.setClassName(getViewClass().java.name)
    }

    // A null or blank accessibility label falls back to the visible label's text.
    override fun getTitleKey(): String? = itemData?.accessibilityLabel?.takeIf { it.isNotBlank() }
            ?: label.text?.toString()

    override fun getHint2(): String? = formatString("Double tap to activate.")

    protected abstract fun getViewClass(): KClass<*>
}
