/*
 * Describes a TextView, treating it as clickable only when it has click listeners. Title, hint and
 * button role are all gated on hasOnClickListeners, so a plain text view yields null for all
 * three. Separately, the isActionable parameter decides whether the node reports the Button class.
 * ActionableSupplier is what the base class receives.
 */
package accessibility

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.accessibility.AccessibilityAnnouncer
import app.ui.FormatterProvider
import com.gardafen.members.sdk.SdkTracker

open class TextViewAccessibility @JvmOverloads constructor(
    view: TextView,
    private val isActionable: () -> Boolean = AlwaysFalseSupplier,
    private var customLabel: String? = null
) : AccessibilityAnnouncer<TextView>(
    view, FormatterProvider.getFormatter(), ActionableSupplier
) {
    override fun notifyNodeInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        super.notifyNodeInfoListeners(host, info)
        // Checked each time node info is built; reporting the Button class makes services describe
        // the view as a button.
        if (isActionable()) {
            info.setClassName(Button::class.java.name)
        }
    }

    /**
     * Default for isActionable, so the Button class is never reported unless a caller passes its
     * own supplier.
     */
    private object AlwaysFalseSupplier : () -> Boolean {
        override fun invoke(): Boolean {
            return false
        }
    }

    /**
     * Given to the base class: actionable only while the voice assistant is enabled and debug mode
     * is off.
     */
    private object ActionableSupplier : () -> Boolean {
        override fun invoke(): Boolean {
            return SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode
        }
    }

    override fun getTitleKey(): String? = if (accessibleView.hasOnClickListeners()) {
            // A non-empty custom label takes priority over the view's text.
            if (!customLabel.isNullOrEmpty()) {
                customLabel
            } else {
                accessibleView.text?.toString()
            }
        } else {
            null
        }

    override fun getHint2(): String? = if (accessibleView.hasOnClickListeners()) {
            formatString("Double tap to activate.")
        } else {
            null
        }

    override fun getSecondaryTitle(): String? = if (accessibleView.hasOnClickListeners()) {
            formatString("button")
        } else {
            null
        }

    /**
     * Read on the next title request, so a new label takes effect without rebuilding the delegate.
     */
    fun setCustomLabel(label: String?) {
        this.customLabel = label
    }

    companion object
}
