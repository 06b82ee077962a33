/*
 * Announcer for a view with a localized title and description, which together form the content
 * description. A fixed activation hint, formatted through the same formatter, becomes the hint,
 * and the view is reported as a Button. Assigning either text speaks the whole announcement. The
 * companion functions build an announcer and install it as the view's delegate.
 */
package app.accessibility

import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import format.StringFormatter
import android.widget.Button
import androidx.core.view.ViewCompat
import kotlin.properties.Delegates

/**
 * Presents a view to TalkBack as a button with a localized title and description,
 * announcing them again whenever either changes.
 */

class TitledButtonAnnouncer(
        view: View,
        title: String?,
        description: String?,
        stringResource: StringFormatter,
        isTalkBackActivated: () -> Boolean)
    : AccessibilityAnnouncer<View>(view, stringResource, isTalkBackActivated) {

    /**
     * Every assignment is spoken, even of an unchanged value; the values given to the constructor
     * are not spoken.
     */
    var unlocalizedTitle: String? by Delegates.observable<String?>(title) { _, _, _ ->
        announce()
    }

    var unlocalizedDescription: String? by Delegates.observable<String?>(description) { _, _, _ ->
        announce()
    }

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun notifyNodeInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        super.notifyNodeInfoListeners(host, info)
        info.setClassName(Button::class.qualifiedName)
    }

    override fun getPrimaryText() = unlocalizedDescription?.let { formatString(it) }

    override fun getHint2() = formatString("Double tap to activate")

    /**
     * Replaces the base key-and-qualifier path, so only the title text is formatted into the
     * title.
     */
    override fun getTitle() = unlocalizedTitle?.let { formatString(it) }

    override fun formatString(format: String, vararg params: Any?) = stringResource.format(format)

    companion object {
        @JvmStatic
        fun create(view: View,
                   stringResource: StringFormatter,
                   title: String? = null,
                   description: String? = null,
                   isTalkBackActivated: () -> Boolean): TitledButtonAnnouncer {
            val announcer = TitledButtonAnnouncer(view, title, description, stringResource, isTalkBackActivated)
            ViewCompat.setAccessibilityDelegate(view, announcer)
            return announcer
        }

        @JvmStatic
        fun createWithTitle(view: View,
                            stringResource: StringFormatter,
                            title: String?,
                            isTalkBackActivated: () -> Boolean): TitledButtonAnnouncer {
            // The description keeps its default of null, so the announcement has no primary text
            // until unlocalizedDescription is set.
            return TitledButtonAnnouncer.create(view, stringResource, title, isTalkBackActivated = isTalkBackActivated)
        }
    }
}
