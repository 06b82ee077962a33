/*
 * Builds spoken text for a view from overridable pieces and gives it to TalkBack in two ways. On
 * each node-info request the title and primary text become the content description, and the
 * secondary title and second hint become the hint. announce() speaks all four pieces together.
 * Subclasses supply the pieces by overriding the open getters, each of which returns null by
 * default. The isTalkBackActivated lambda is called again on every node-info request.
 */
package app.accessibility

import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import format.StringFormatter

/**
 * This contains functionality common between [TitledButtonAnnouncer] and
 * [ButtonAnnouncer].
 */

abstract class AccessibilityAnnouncer<V : View>(
        protected val accessibleView: V,
        val stringResource: StringFormatter,
        private val isTalkBackActivated: () -> Boolean
) : AccessibilityListenerBase() {

    /**
     * Each present piece is followed by ". " and the trailing space is then trimmed, so title
     * "Play" with primary "Song" gives "Play. Song."; the result is null when both are missing or
     * only whitespace remains.
     */
    private fun buildTitleAndPrimaryText(): CharSequence? {
        val builder = StringBuilder()
        val title = getTitle()
        if (title != null) {
            builder.append(title)
            builder.append(". ")
        }
        getPrimaryText()?.let {
            builder.append(it)
            builder.append(". ")
        }
        builder.trim().let {
            if (it.isBlank()) {
                return null
            } else {
                return it
            }
        }
    }

    /**
     * The two trimmed parts are appended as they are, with nothing added between them, so the
     * result is null only when both parts are null.
     */
    private fun buildAnnouncement(): CharSequence? {
        val builder = StringBuilder()
        buildTitleAndPrimaryText()?.let {
            builder.append(it)
        }
        buildSecondaryAnnouncement()?.let {
            builder.append(it)
        }
        builder.trim().let {
            if (it.isBlank()) {
                return null
            } else {
                return it
            }
        }
    }

    private fun buildSecondaryAnnouncement(): CharSequence? {
        return StringBuilder().apply {
            getSecondaryTitle()?.let {
                append(it)
                append(". ")
            }
            getHint2()?.let {
                append(it)
                append(". ")
            }
            // Because apply is inline, these returns leave buildSecondaryAnnouncement itself, and
            // the builder that apply would return is never used.
            trim().let {
                if (it.isBlank()) {
                    return null
                } else {
                    return it
                }
            }
        }
    }

    /**
     * With key "Play" and qualifier "selected", the format "%s, selected" is formatted with "Play"
     * as its argument; without a qualifier the key itself is formatted with no arguments.
     */
    protected open fun getTitle(): String? {
        getTitleKey()?.let { titleKey ->
            getTitleQualifier()?.let { qualifier ->
                val format = "%s, $qualifier"
                formatString(format, titleKey)?.let { return it }
            }
            return formatString(titleKey)
        }
        return null
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // This runs after the base delegate has notified the node-info listeners, so when TalkBack
        // is on, these values overwrite any content description or hint a listener set.
        if (isTalkBackActivated() && shouldAnnounce(accessibleView)) {
            info.setContentDescription(buildTitleAndPrimaryText())
            info.setHintText(buildSecondaryAnnouncement())
            applyNodeInfoDefaults(host, info)
        }
    }

    protected open fun applyNodeInfoDefaults(host: View, info: AccessibilityNodeInfoCompat) {
        info.setClickable(false)
        info.setLongClickable(false)
        info.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK)
        info.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK)
    }

    /** Speaks the full announcement; returns whether there was anything to say. */
    protected fun announce(): Boolean {
        val announcement = buildAnnouncement()
        announcement?.let { accessibleView.announceForAccessibility(it) }
        return announcement != null
    }

    protected open fun getPrimaryText(): String? = null

    protected open fun getHint2(): String? = null

    protected open fun getSecondaryTitle(): String? = null

    protected open fun shouldAnnounce(view: V): Boolean = true

    protected open fun getTitleKey(): String? = null

    protected open fun getTitleQualifier(): String? = null

    protected open fun formatString(format: String, vararg params: Any?): String {
        // Null arguments are passed on as the text "null", so the formatter never receives a null.
        return stringResource.format(format, *params.map { it ?: "null" }.toTypedArray())
    }
}
