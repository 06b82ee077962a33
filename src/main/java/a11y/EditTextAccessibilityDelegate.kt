/*
 * Voices an EditText with its hint as title and its content as primary text, and strips the node's
 * own hint and text.
 */
package a11y

import android.view.View
import android.widget.EditText
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.accessibility.AccessibilityAnnouncer
import app.ui.FormatterProvider
import com.gardafen.members.sdk.SdkTracker

/**
 * Item delegate for edit texts.
 */
class EditTextAccessibilityDelegate(view: EditText) : AccessibilityAnnouncer<EditText>(
    view,
    FormatterProvider.getFormatter(),
    {
        SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode
    }) {

    // A null or empty hint gives a null title rather than an empty one.
    override fun getTitle(): String? =
        accessibleView.hint?.toString()?.takeIf(String::isNotEmpty)

    // Empty content gives null, so nothing is voiced as primary text.
    override fun getPrimaryText(): String? =
        accessibleView.text.toString().takeIf(String::isNotEmpty)

    override fun getSecondaryTitle(): String = formatString("edit text")

    override fun notifyNodeInfoListeners(
        host: View,
        infoCompat: AccessibilityNodeInfoCompat
    ) {
        // Both fields are cleared before the base class fills the node, so anything the base sets
        // on them afterwards is kept.
        infoCompat.hintText = null
        infoCompat.text = null
        super.notifyNodeInfoListeners(host, infoCompat)
    }
}
