/*
 * Voices a text view inside an ActionMessageRow, choosing its title and hint from the parent row's
 * highlighted flag, the view id and the view tag.
 */
package a11y

import accessibility.TextViewAccessibility
import android.widget.TextView
import app.res.ViewIds
import com.gardafen.members.sdk.views.rows.ActionMessageRow

/**
 * TextView item accessibility delegate.
 */
class TextViewAccessibilityDelegate(
    view: TextView,
    private val parentRow: ActionMessageRow
) : TextViewAccessibility(view, {
    /**
     * The condition passed to TextViewAccessibility is the reverse of
     * RowAccessibilityDelegate.shouldAnnounce and is read from the parent row.
     */
    !parentRow.highlighted
}
) {

    // Under a highlighted parent, or when the chosen string is null or empty, the base title key
    // is used. The lower sub-label reads its content description instead of its text, and a blank
    // final result becomes null.
    override fun getTitleKey(): String? =
        (accessibleView
            .takeIf {
                !parentRow.highlighted
            }?.let {
                if (it.id == ViewIds.subLabelLowerText) {
                    it.contentDescription?.toString()
                } else {
                    it.text?.toString()
                }
            }
            .takeUnless {
                it.isNullOrEmpty()
            } ?: super.getTitleKey())
            .takeIf {
                !it.isNullOrBlank()
            }

    // A highlighted parent gives only the expand hint. Otherwise the lower sub-label gets details
    // plus collapse, a view tagged "collapsible_link" gets activate, and any other view gets next
    // plus collapse. A blank result falls back to the base hint, and a blank base hint gives null.
    override fun getHint2(): String? =
        accessibleView
            .let {
                if (parentRow.highlighted) {
                    formatString("Double tap to expand.")
                } else {
                    if (it.id == ViewIds.subLabelLowerText) {
                        "${formatString("Swipe right for details.")} ${
                            formatString("Double tap to collapse.")
                        }"
                    } else if (it.tag == "collapsible_link") {
                        formatString("Double tap to activate.")
                    } else {
                        "${formatString("Swipe right for next.")} ${
                            formatString("Double tap to collapse.")
                        }"
                    }
                }
            }
            ?.takeUnless {
                it.isNullOrBlank()
            }
            ?: super.getHint2().takeIf {
                !it.isNullOrBlank()
            }
}
