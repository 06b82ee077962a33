/*
 * Voices an expandable action row, whose highlighted flag drives the title key, the hint, whether
 * it announces and the node's class name.
 */
package a11y

import android.view.View
import android.widget.Button
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.accessibility.AccessibilityAnnouncer
import app.message.CellModel
import app.ui.FormatterProvider
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.views.rows.ActionMessageRow

/**
 * Row element delegate.
 */
class RowAccessibilityDelegate(
    view: ActionMessageRow,
    private val rowData: CellModel
) : AccessibilityAnnouncer<ActionMessageRow>(
    view,
    FormatterProvider.getFormatter(),
    {
        SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode
    }) {

    // Highlighted rows are treated as collapsed throughout: key "Collapsed", an expand hint,
    // announcing enabled and Button class.
    override fun getTitleKey(): String =
        if (accessibleView.highlighted) formatString("Collapsed") else formatString("Expanded")

    override fun getPrimaryText(): String = "${rowData.nameLabel}. ${rowData.subLabel}"

    override fun getSecondaryTitle(): String = formatString("row")

    // Only highlighted rows announce.
    override fun shouldAnnounce(view: ActionMessageRow): Boolean {
        return view.highlighted
    }

    override fun getHint2(): String? {
        var baseHint = if (accessibleView.highlighted) "expand" else "collapse"
        // The details cue is added only for a row that is not highlighted and has a non-blank
        // subLabelLower, giving "collapse. Swipe right for details".
        if (!accessibleView.highlighted && !rowData.subLabelLower.isBlank()) {
            baseHint = "$baseHint. Swipe right for details"
        }
        // A blank formatted result turns into null.
        return formatString("Double tap to  $baseHint").takeIf {
            !it.isNullOrBlank()
        }
    }

    override fun notifyNodeInfoListeners(
        host: View,
        infoCompat: AccessibilityNodeInfoCompat
    ) {
        // The class name is set after super runs, so for highlighted rows it replaces what the
        // base class set.
        super.notifyNodeInfoListeners(host, infoCompat)
        if (accessibleView.highlighted) {
            infoCompat.className = Button::class.qualifiedName
        }
    }
}
