/*
 * Turns one conversation row's JSON into a list item. Fields are read once at construction. The
 * init block then fills the inherited updatedAt, viewed and id, and equality is by room id.
 */
package chat

import org.json.JSONObject
import app.ui.DateLabelFormatter

data class TDMessageV2(
        override val rawData: JSONObject
): MessageListItem(rawData) {


    companion object {
        private const val MESSAGE_ROOM_ID_KEY = "message_room_id"
        private const val TITLE_KEY = "title"
        private const val SUBTITLE_KEY = "subtitle"
        private const val THUMBNAIL_URL_KEY = "thumbnail_url"
        private const val MESSAGE_PARTICIPANT_KEY = "message_participant"
        private const val CELL_TYPE_KEY = "cell_type"

        private const val ID_PREFIX = "MV2"
    }

    val messageRoomId: Int = rawData.optInt(MESSAGE_ROOM_ID_KEY, -1)
    val title: String = rawData.optString(TITLE_KEY)
    val subtitle: String = rawData.optString(SUBTITLE_KEY)
    val providerName: String? = obtainProviderName()
    val avatarUrl: String = rawData.optString(THUMBNAIL_URL_KEY)

    val messageParticipant: MessageParticipant? = rawData.optJSONObject(MESSAGE_PARTICIPANT_KEY)?.let { MessageParticipant.fromJson(it) }

    private val cellType: String = rawData.optString(CELL_TYPE_KEY)

    val accessibilityLabel: String? = rawData.optJSONObject("accessibility")?.optString("label")

    /**
     * This runs after the property initializers above, so messageRoomId is already set. For
     * example, a room id of 42 gives the id "MV242", and a missing key gives "MV2-1". If "read" is
     * absent, the message counts as viewed.
     */
    init {
        updatedAt = DateLabelFormatter.formatDateString(rawData.optString("message_date"))
        viewed = rawData.optBoolean("read", true)
        id = ID_PREFIX + messageRoomId
    }

    /**
     * Two TDMessageV2 objects are equal when their room ids match. Other items are compared by id
     * through the base class.
     */
    override fun equals(other: Any?): Boolean = when (other) {
        is TDMessageV2 -> this.messageRoomId == other.messageRoomId
        else -> super.equals(other)
    }

    override fun hashCode(): Int = super.hashCode() + messageRoomId

    private fun obtainProviderName(): String? {
        return rawData.optString("provider_name")
    }

    /**
     * A special placeholder row marks the state with no conversations, rather than a real room.
     */
    fun isEmpty(): Boolean = cellType == "no_conversations"

}
