/*
 * Maps a message-room membership record from JSON, nesting the member's ProviderProfile when the
 * record includes one.
 */
package chat

import org.json.JSONObject
import json.JsonDeserializer

data class MessageParticipant(
    val messageParticipantId: Int,
    val messageRoomId: Int,
    val participantType: String,
    val participant: ProviderProfile?,
    val isActive: Boolean
) {
    companion object Factory : JsonDeserializer<MessageParticipant> {
        /**
         * Every key is optional. Missing ids become 0, the type becomes "" and isActive becomes
         * false. participant is null when "participant" is absent or is not an object.
         */
        override fun fromJson(rawData: JSONObject): MessageParticipant =
            MessageParticipant(
                messageParticipantId = rawData.optInt(MESSAGE_PARTICIPANT_ID_KEY),
                messageRoomId = rawData.optInt(MESSAGE_ROOM_ID_KEY),
                participantType = rawData.optString(PARTICIPANT_TYPE_KEY),
                participant = rawData.optJSONObject(PARTICIPANT_KEY)
                    ?.let { ProviderProfile.Factory.fromJson(it) },
                isActive = rawData.optBoolean(IS_ACTIVE_KEY)
            )

        private const val MESSAGE_PARTICIPANT_ID_KEY = "message_participant_id"
        private const val MESSAGE_ROOM_ID_KEY = "message_room_id"
        private const val PARTICIPANT_TYPE_KEY = "participant_type"
        private const val PARTICIPANT_KEY = "participant"
        private const val IS_ACTIVE_KEY = "is_active"
    }
}
