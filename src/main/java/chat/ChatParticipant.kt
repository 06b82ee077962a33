/*
 * Describes a chat participant and builds one from a JSON object through its Factory. The Factory
 * substitutes defaults for most absent keys. It also supplies a fixed auto-response participant,
 * which has a localized name and an empty id and type.
 */
package chat

import json.JsonDeserializer
import org.json.JSONObject
import app.ui.util.localizeOrEmpty

data class ChatParticipant(
    val id: String,
    val avatarUrl: String?,
    val name: String,
    val formattedName: String,
    val type: String,
    val avatarColor: String?,
    val avatarTextColor: String?,
    val title: String? = null,
    val salutation: String? = null
) {
    companion object Factory : JsonDeserializer<ChatParticipant> {
        override fun fromJson(rawData: JSONObject): ChatParticipant {
            val name = rawData.optString(NAME_KEY)
            return ChatParticipant(
                name = name,
                id = rawData.optInt(PARTICIPANT_ID_KEY, -1).toString(),
                avatarUrl = rawData.getString(IMAGE_URL_KEY),
                formattedName = rawData.optString(FORMATTED_NAME_KEY).takeIf { it.isNotEmpty() } ?: name,
                type = rawData.optString(TYPE_KEY),
                avatarColor = rawData.optString(AVATAR_COLOR_KEY),
                avatarTextColor = rawData.optString(AVATAR_TEXT_COLOR_KEY),
                title = rawData.optString(PARTICIPANT_TITLE_KEY),
                salutation = rawData.opt(SALUTATION_KEY) as? String
            )
        }

        /**
         * Companion properties initialize in declaration order. This must stay above
         * AUTO_RESPONSE_PARTICIPANT, which reads it.
         */
        private val autoResponseDefaultName: String = "System".localizeOrEmpty()

        val AUTO_RESPONSE_PARTICIPANT = ChatParticipant(
            id = String(),
            avatarUrl = null,
            name = autoResponseDefaultName,
            formattedName = autoResponseDefaultName,
            type = String(),
            avatarColor = null,
            avatarTextColor = null
        )

        const val AVATAR_COLOR_KEY = "avatar_color"
        const val AVATAR_TEXT_COLOR_KEY = "avatar_text_color"
        const val SYSTEM_USER_TYPE = "SystemUser"
        private const val NAME_KEY = "name"
        private const val TYPE_KEY = "type"
        private const val FORMATTED_NAME_KEY = "formatted_name"
        private const val PARTICIPANT_ID_KEY = "participantId"
        private const val IMAGE_URL_KEY = "imageUrl"
        private const val PARTICIPANT_TITLE_KEY = "participant_title"
        private const val SALUTATION_KEY = "salutation"
    }
}
