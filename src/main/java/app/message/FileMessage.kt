package app.message

import app.base.BaseScreen
import com.gardafen.members.sdk.data.AttachmentFile

/**
 * A message representing a file attachment. The message body is the
 * file's name and the subject is empty.
 *
 * @param file the attached file
 * @param controller the screen controller associated with this message
 */
class FileMessage(
    val file: AttachmentFile,
    controller: BaseScreen
) : Message(
    message = file.filename,
    subject = "",
    attachments = file.rawData,
    controller = controller
)
