/*
 * Builds screen-reader text for a child message row from one TDMessageV2, handing it to
 * AccessibilityAnnouncer with the shared formatter. Announcements run only when TdEnabledCheck
 * reports that the voice assistant is on and debug mode is off. The title comes either from the
 * message's own label or from one assembled out of its fields.
 */
package app.messages

import app.accessibility.AccessibilityAnnouncer
import app.ui.FormatterProvider
import chat.TDMessageV2
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.views.rows.ChildMessageRow

internal class TdMessageRow(
    view: ChildMessageRow,
    private val tdMessageV2: TDMessageV2
) : AccessibilityAnnouncer<com.gardafen.members.sdk.views.rows.MessageRow>(
        view,
        FormatterProvider.getFormatter(),
        TdEnabledCheck
    ) {

    override fun getTitle(): String {
        // The ready-made label wins only when it is non-null and still non-empty after
        // substitution. Otherwise the title is built from title, provider, read state, subtitle
        // and update time, in that order.
        return buildAccessibilityLabel(tdMessageV2)?.takeIf { it.isNotEmpty() } ?: buildString {
            append(formatString("Messages for %s", tdMessageV2.title)).append(".")
            // The whole provider part is skipped when providerName is null or empty, so a
            // salutation never appears without a provider name.
            tdMessageV2.providerName?.takeIf { it.isNotEmpty() }?.let {
                append(formatString("Provider")).append(" ")
                tdMessageV2.messageParticipant?.participant?.salutation?.takeIf { salutation ->
                    salutation.isNotEmpty()
                }?.let { salutation ->
                    append(salutation).append(" ")
                }
                append(it).append(". ")
            }
            if (!tdMessageV2.viewed) {
                append(formatString("Unread")).append(" ")
            }
            append(formatString("message from %s", tdMessageV2.subtitle)).append(". ")
            tdMessageV2.updatedAt?.let { append(it) }
        }
    }

    /**
     * Every "%@" becomes updatedAt, or is simply removed when updatedAt is null.
     */
    private fun buildAccessibilityLabel(message: TDMessageV2): String? =
        message.accessibilityLabel?.replace("%@", message.updatedAt ?: "")

    override fun getHint2(): String {
        return formatString("Double tap to open message")
    }

    override fun getSecondaryTitle(): String {
        return formatString("button")
    }

    private object TdEnabledCheck : () -> Boolean {
        override fun invoke(): Boolean =
            SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode
    }
}
