/*
 * Describes one dot of a page indicator as a button, announcing its label, its one-based position
 * and whether it is selected. The current page and the page count are read live from the shared
 * PageIndicatorView, so each item reflects the indicator's state at the moment it is announced.
 */
package accessibility

import androidx.appcompat.widget.AppCompatImageView
import app.accessibility.AccessibilityAnnouncer
import app.ui.FormatterProvider
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.views.PageIndicatorView

class PageIndicatorItemAccessibility(
    view: AppCompatImageView,
    private val pageIndicator: PageIndicatorView,
    private val pageIndex: Int,
    private val pageLabel: String?,
) : AccessibilityAnnouncer<AppCompatImageView>(
    view,
    FormatterProvider.getFormatter(),
    ActionableSupplier
) {
    /**
     * Compared against the indicator's current page each time the hint is requested.
     */
    override fun getHint2(): String? = if (pageIndex == currentPage) {
            formatString("Selected.")
        } else {
            "${formatString("Not Selected.")} \n " +
                formatString("Double tap to select.")
        }

    private val currentPage: Int
        get() = pageIndicator.currentPage

    private val pagesCount: Int
        get() = pageIndicator.pagesCount

    /**
     * pageIndex is zero-based, so index 0 with 3 pages reads "1 of 3."
     */
    override fun getPrimaryText(): String = "$pageLabel ${formatString("%s of %s.", pageIndex+1, pagesCount)}"

    override fun getSecondaryTitle(): String = formatString("button")

    /**
     * Actionable only while the voice assistant is enabled and debug mode is off.
     */
    private object ActionableSupplier : () -> Boolean {
        override fun invoke(): Boolean {
            return SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode
        }
    }
}
