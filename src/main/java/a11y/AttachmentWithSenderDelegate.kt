/*
 * Rewords only the single-attachment case of the parent to name, subtitle and file extension; the
 * multi-attachment listing and all other text stay as inherited.
 */
package a11y

import android.view.View
import chat.AttachmentData

/**
 * Item accessibility announcer for Attachments "with" sender.
 */
class AttachmentWithSenderDelegate(
    view: View,
    senderName: String?,
    private val subtitle: String?,
    attachmentList: Array<AttachmentData>,
    sentAt: String?
) : AttachmentAccessibilityDelegate(view, senderName, attachmentList, sentAt) {

    /**
     * A null subtitle is interpolated as the literal text "null".
     */
    override fun describeAttachmentDetails(attachment: AttachmentData): String =
        "${attachment.displayName}, $subtitle, ${attachment.attachmentExtension}"
}
