package chat

import app.ui.ScreenParser
import com.gardafen.members.sdk.data.Action
import org.json.JSONObject

/**
 * Represents an attachment for a chat message.
 *
 * @property[rawObject] the raw [JSONObject] that this [AttachmentData] was parsed from.
 * @property[type] the type of attachment that this is, such as [ATTACHMENT_TYPE_IMAGE] or [ATTACHMENT_TYPE_DOCUMENT]
 * @property[url] the URL string to download the attachment bytes from
 * @property[description] Accessibility text describing the image attachment
 * @property[attachmentExtension] The file type of the attachment, like (PNG,JPEG,PDF)
 * @property[fileSizeBytes] The total filesize in bytes of the attachment
 * @property[displayName] The filename to display
 * @property[action] the action that is associated with this attachment
 */
data class AttachmentData(private val rawObject: JSONObject?) {
    companion object {
        const val TYPE_KEY = "type"
        const val URL_KEY = "url"
        const val DESCRIPTION_KEY = "description"
        const val DISPLAY_FILENAME = "displayFilename"
        const val MESSAGE_ATTACHMENT_EXTENSION = "messageAttachmentExtension"
        const val FILE_SIZE_KEY = "fileSize"
        const val ACTION_KEY = "action"

        const val ATTACHMENT_TYPE_DOCUMENT = "document"
        const val ATTACHMENT_TYPE_IMAGE = "preview"

        const val SINGLE_ATTACHMENT_KEY = "attachment"
        const val ATTACHMENTS_KEY = "attachments"
    }

    /**
     * All fields are null when rawObject is null. When a key is missing, optString gives an empty
     * string and optInt gives 0, not null.
     */
    val type: String? = rawObject?.optString(TYPE_KEY)
    val url: String? = rawObject?.optString(URL_KEY)
    val description: String? = rawObject?.optString(DESCRIPTION_KEY)
    val attachmentExtension: String? = rawObject?.optString(MESSAGE_ATTACHMENT_EXTENSION)
    val fileSizeBytes: Int? = rawObject?.optInt(FILE_SIZE_KEY)
    val displayName: String? = rawObject?.optString(DISPLAY_FILENAME)
    /**
     * Called even when rawObject or the action object is null, so parseStandaloneAction must
     * accept a null argument.
     */
    val action: Action? = ScreenParser.parseStandaloneAction(rawObject?.optJSONObject(ACTION_KEY))
}
