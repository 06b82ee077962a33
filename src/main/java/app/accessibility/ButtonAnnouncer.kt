/*
 * Announcer for a view with a single localized text. The text is formatted into the content
 * description, the view is reported as a Button, and every assignment of the text is spoken at
 * once. create() builds the announcer and installs it as the view's delegate.
 */
package app.accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import format.StringFormatter
import kotlin.properties.Delegates

/**
 * Presents a view to TalkBack as a button with a localized announcement,
 * announcing it again whenever it changes.
 */

class ButtonAnnouncer(
        view: View,
        title: String?,
        stringResource: StringFormatter,
        isTalkBackActivated: () -> Boolean)
    : AccessibilityAnnouncer<View>(view, stringResource, isTalkBackActivated) {

    /**
     * Every assignment is spoken, even one that repeats the same value. The initial title given to
     * the constructor is not spoken. Setting null removes the primary text.
     */
    var unlocalizedAnnouncement: String? by Delegates.observable<String?>(title) { _, _, _ ->
        announce()
    }

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun notifyNodeInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        super.notifyNodeInfoListeners(host, info)
        // This is set after the listeners have run, so the Button class name replaces any class a
        // listener set, whether TalkBack is on or not.
        info.setClassName(Button::class.qualifiedName)
    }

    override fun getPrimaryText() = unlocalizedAnnouncement?.let { formatString(it) }

    override fun formatString(format: String, vararg params: Any?) = stringResource.format(format)

    companion object {
        @JvmStatic
        fun create(view: View,
                   stringResource: StringFormatter,
                   title: String?,
                   isTalkBackActivated: () -> Boolean): ButtonAnnouncer {
            val announcer = ButtonAnnouncer(view, title, stringResource, isTalkBackActivated)
            ViewCompat.setAccessibilityDelegate(view, announcer)
            return announcer
        }
    }
}
