/*
 * Builds spoken text for a view showing one or more attachments, handing the
 * AccessibilityAnnouncer base a title, primary text, hint and role label through overrides. The
 * title and the attachment summary both branch on the attachment count. Subclasses change how each
 * attachment is worded through the two protected describe methods.
 */
package a11y

import android.view.View
import app.accessibility.AccessibilityAnnouncer
import app.ui.FormatterProvider
import chat.AttachmentData
import com.gardafen.members.sdk.SdkTracker

/**
 * Item accessibility announcer for all type of attachments sent from "with" sender.
 */
open class AttachmentAccessibilityDelegate(
    view: View,
    private val senderName: String?,
    private val attachments: Array<AttachmentData>,
    private val sentAt: String?
) : AccessibilityAnnouncer<View>(
    view,
    FormatterProvider.getFormatter(),
    {
        /**
         * The condition handed to the base is true only while SdkTracker reports the voice
         * assistant enabled and debug mode off.
         */
        SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode
    }) {

    // Null when senderName is null; otherwise the label chosen by attachment count.
    override fun getTitle(): String? = senderName?.let(::buildOpenLabel)

    override fun getPrimaryText(): String {
        val description = StringBuilder()
        description.append(getAttachmentSummary())
        // The formatted sent-at phrase is appended, after ". ", only when sentAt is non-null.
        sentAt?.let {
            description.append(". ")
            description.append(formatString("sent at %s", it));
        }
        return description.toString()
    }

    override fun getHint2(): String {
        return formatString("Double tap to open attachment")
    }

    override fun getSecondaryTitle(): String {
        return formatString("button")
    }

    private fun getAttachmentSummary(): String =
        when (attachments.size) {
            1 -> describeAttachmentDetails(attachments.first())
            else -> attachments.mapIndexed(::describeAttachment).joinToString(". ")
        }

    // An empty array gives an empty title rather than null.
    private fun buildOpenLabel(senderName: String): String =
        when {
            attachments.size == 1 -> formatString("Open attachment from %s", senderName)
            attachments.size > 1 -> formatString("Open attachments from %s", senderName)
            else -> ""
        }

    protected open fun describeAttachmentDetails(attachment: AttachmentData): String =
        "${attachment.displayName}, ${attachment.description}"

    protected open fun describeAttachment(index: Int, attachment: AttachmentData): String =
        "${formatString("Attachment %s", index + 1)} ${attachment.displayName}"
}
