/*
 * Describes one calendar cell to the accessibility announcer, which is active only while the voice
 * assistant is on and debug mode is off. The spoken text is the preformatted date passed in, with
 * "Selected." as the title of a selected cell, followed by the select and swipe hint.
 */
package accessibility

import app.accessibility.AccessibilityAnnouncer
import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.squareup.timessquare.CalendarCellView
import com.gardafen.members.sdk.SdkTracker
import app.ui.FormatterProvider

internal class CalendarCellAccessibility(private val cellView: CalendarCellView, private val formattedDate: String) :
    AccessibilityAnnouncer<CalendarCellView>(
        cellView,
        FormatterProvider.getFormatter(),
        { SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode }
    ) {

    override fun getTitle(): String? {
        return if (cellView.isSelected) formatString("Selected.") else null
    }

    // Every cell ends with the swipe instruction; the select prompt is added only when isSelectable() holds
    // and the cell is not already selected.
    override fun getHint2(): String {
        return buildString {
            if (cellView.isSelectable()) {
                if (!cellView.isSelected) {
                    append("Double tap to select. ")
                }
            }
            append("Swipe right to continue")
        }
    }

    override fun applyNodeInfoDefaults(host: View, info: AccessibilityNodeInfoCompat) {
        super.applyNodeInfoDefaults(host, info)
        // Forced after the defaults so the node never reports selection itself; a selected cell is
        // voiced through getTitle instead.
        info.setSelected(false)
    }

    override fun getPrimaryText(): String {
        return formattedDate
    }
}
