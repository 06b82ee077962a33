package chat

import com.gardafen.members.sdk.data.FormField

/**
 * This is a wrapper for a [FormField] object of the type ChatMessage.
 *
 * @property[data] the data contained within this individual chat message
 * @property[messageId] the ID associated with this chat message
 * @property[participantId] The ID of the participant for this [FormField]
 * @property[attachmentData] An array of possible [AttachmentData] objects
 * @property[paletteId] the ID of the palette that should be applied to this individual chat message
 */
data class ChatMessage(val data: ChatMessageData) {
    /**
     * Companion factory used to generate [ChatMessage] classes from a [FormField]
     */
    companion object Factory {
        /**
         * Constructs and returns a [ChatMessage] object from the [FormField]
         */
        @JvmStatic
        fun fromField(field: FormField): ChatMessage {
            // All of the parsing happens in ChatMessageData, and this factory only wraps the
            // result.
            val chatMessageData = ChatMessageData(field)

            return ChatMessage(chatMessageData)
        }
    }


    /**
     * These values are copied once at construction, so they do not follow any later change to
     * data.
     */
    val messageId = data.getMessageId()
    val participantId = data.getParticipantId()
    val attachmentData = data.getAttachmentData()

    val paletteId: String? = data.paletteId
}
