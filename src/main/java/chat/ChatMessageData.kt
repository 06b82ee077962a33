/*
 * Wraps a FormField and reads chat-bubble values out of its field data. The timestamp,
 * first-unread flag and palette id are read once, when the object is built. Actions, attachments,
 * message id and participant id are parsed again on each call. These getters return null when
 * their key is absent or has an unexpected type.
 */
package chat

import com.gardafen.members.sdk.data.FormField
import app.ui.getFieldData
import app.ui.getFieldDataValue
import org.json.JSONArray
import org.json.JSONObject
import app.ui.util.AttachmentJsonReader

data class ChatMessageData(val field: FormField) {
    val timestamp: String? = field.getFieldDataValue(BUBBLE_TIMESTAMP_KEY) as String?
    val isFirstUnread: Boolean = field.getFieldDataValue(IS_FIRST_UNREAD_KEY) as Boolean? ?: false
    /**
     * The safe cast turns a missing or non-string palette id into an empty string.
     */
    val paletteId: String = field.getFieldDataValue(PALETTE_ID_KEY) as? String ?: ""

    /**
     * Returns null when "actions" is not a JSONArray, and an empty list for an empty array.
     * Entries for which fromJsonOrNull returns null are dropped, so three entries with one
     * rejected give a two-element list.
     */
    fun getActionsData(): List<ChatAction>? =
        (field.getFieldDataValue("actions") as? JSONArray)?.let { actions ->
            (0 until actions.length()).mapNotNull { index ->
                ChatAction.Factory.fromJsonOrNull(actions.optJSONObject(index))
            }
        }

    /* The attachments may come as a single JSONObject instead of an array */
    fun getAttachmentData(): Array<AttachmentData>? {
        // A non-empty array of two objects gives two AttachmentData. An empty array, or any other
        // result from readArray, gives null.
        return when(val attachmentData = AttachmentJsonReader.readArray(field)) {
            is JSONObject -> arrayOf(AttachmentData(attachmentData))
            is JSONArray ->
                if (attachmentData.length() > 0)
                    (0 until attachmentData.length()).map { AttachmentData(attachmentData.optJSONObject(it)) }.toTypedArray()
                else
                    null
            else -> null
        }
    }

    /**
     * Tries "message_id" first, then "messageId". A value counts only if it is an Int, so a string
     * such as "42" under either key yields null.
     */
    fun getMessageId(): Int? =
        when (val messageId = field.getFieldDataValue("message_id")) {
            is Int -> messageId
            else -> when (val messageId2 = field.getFieldDataValue("messageId")) {
                is Int -> messageId2
                else -> null
            }
        }

    /**
     * The top-level "participantId" wins. Otherwise the id is taken from the nested "participant"
     * object.
     */
    fun getParticipantId(): String? {
        val participant = field.getFieldDataValue(PARTICIPANT_ID_KEY) as Int?
            ?: if (field.getFieldData()?.has(PARTICIPANT_KEY) == true)
                    // Unlike the opt calls, getInt throws JSONException when the nested object
                    // lacks a numeric "participantId".
                    field.getFieldData()?.optJSONObject(PARTICIPANT_KEY)?.getInt(PARTICIPANT_ID_KEY)
                else
                    null

        // An Int of 17 becomes "17", and no id stays null.
        return participant?.toString()
    }

    companion object {
        const val BUBBLE_TIMESTAMP_KEY = "bubbleTimestamp"
        const val IS_FIRST_UNREAD_KEY = "isFirstUnread"
        const val BUBBLE_TIMESTAMP_COLOR_KEY = "timestampLabelColor"
        const val PALETTE_ID_KEY = "paletteId"
        const val PARTICIPANT_KEY = "participant"
        const val PARTICIPANT_ID_KEY = "participantId"
    }
}
