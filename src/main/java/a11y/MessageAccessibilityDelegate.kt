/*
 * Voices a message with optional title and sender, send time and a swipe hint that depends on how
 * many actions it has.
 */
package a11y

import android.view.View
import app.accessibility.AccessibilityAnnouncer
import app.ui.FormatterProvider
import com.gardafen.members.sdk.SdkTracker

/**
 * Standard accessibility delegate for messages.
 */
open class MessageAccessibilityDelegate @JvmOverloads constructor(
    view: View,
    private val senderName: String?,
    private val title: String?,
    private val actionCount: Int = 0,
    sentAt: String?
) : AccessibilityAnnouncer<View>(
    view,
    FormatterProvider.getFormatter(),
    { SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode }) {

    // Mutable copy of the constructor value, so updateSentAt can change the primary text after
    // creation.
    private var sentAt = sentAt

    // Both parts are optional: title "Rx" and sender "Dr A" give "Rx. Dr A". A title alone leaves
    // a trailing ". ", and neither passes an empty string to the format.
    override fun getTitle(): String =
        StringBuilder()
            .also { builder ->
                title?.let {
                    builder.append(title).append(". ")
                }
                senderName?.let {
                    builder.append(senderName)
                }
            }
            .toString()
            .let {
                formatString("Message from %s", it)
            }

    override fun getPrimaryText(): String? =
        sentAt?.let {
            formatString("sent at %s", it)
        }

    override fun getHint2(): String? =
        when (actionCount) {
            1 -> formatString("Swipe right to navigate action")
            in 2..Int.MAX_VALUE -> formatString("Swipe right to navigate actions")
            else -> null
        }

    fun updateSentAt(sentAt: String?) {
        this.sentAt = sentAt
    }
}
