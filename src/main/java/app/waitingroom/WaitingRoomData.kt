/*
 * Holds the parameters of a waiting room session and builds them from a JSONObject through the
 * companion Factory, which implements JsonDeserializer. fromJson reads each key with the org.json
 * opt accessors, so absent or mistyped keys give default values and do not throw. Action objects
 * are handed to ScreenParser.parseStandaloneAction, whose nullable result allows unparseable
 * actions to be dropped or left as null.
 */
package app.waitingroom

import json.JsonDeserializer
import app.ui.ScreenParser
import com.gardafen.members.sdk.data.Action
import org.json.JSONObject

/**
 * Only timeoutActions and sessionReadyAction are nullable, and every other field always receives a
 * value, even when the JSON key was missing.
 */
data class WaitingRoomData(
    val conferenceId: String,
    val attendeeId: Long,
    val attendeeToken: String,
    val waitingHandshakeUrl: String,
    val heartbeatHandshakeUrl: String,
    val backgroundTimeout: Long,
    val globalTimeout: Long,
    val timeoutActions: List<Action>?,
    val sessionReadyAction: Action?,
) {
    /**
     * The key constants are private, so fromJson is the only code here that reads these JSON
     * names.
     */
    companion object Factory : JsonDeserializer<WaitingRoomData> {
        private const val KEY_CONFERENCE_ID: String = "conference_id"
        private const val KEY_ATTENDEE_ID: String = "attendee_id"
        private const val KEY_ATTENDEE_TOKEN: String = "attendee_token"
        private const val KEY_WAITING_HANDSHAKE_URL: String = "waiting_handshake_url"
        private const val KEY_HEARTBEAT_HANDSHAKE_URL: String = "heartbeat_handshake_url"
        private const val KEY_BACKGROUND_TIMEOUT: String = "background_timeout"
        private const val KEY_GLOBAL_TIMEOUT: String = "global_timeout"

        private const val KEY_TIMEOUT_ACTIONS: String = "timeout_actions"

        private const val KEY_SESSION_READY_ACTION: String = "session_ready_action"

        /**
         * Each scalar uses optString or optLong, so a missing field yields a default instead of an
         * exception, and callers can't tell it apart from a real default.
         */
        override fun fromJson(rawData: JSONObject): WaitingRoomData {
            val conferenceId = rawData.optString(KEY_CONFERENCE_ID)
            val attendeeId = rawData.optLong(KEY_ATTENDEE_ID)
            val attendeeToken = rawData.optString(KEY_ATTENDEE_TOKEN)
            val waitingHandshakeUrl = rawData.optString(KEY_WAITING_HANDSHAKE_URL)
            val heartbeatHandshakeUrl = rawData.optString(KEY_HEARTBEAT_HANDSHAKE_URL)
            val backgroundTimeout = rawData.optLong(KEY_BACKGROUND_TIMEOUT)
            val globalTimeout = rawData.optLong(KEY_GLOBAL_TIMEOUT)

            // Missing timeout_actions gives null; entries that are not objects or not parseable are skipped
            val timeoutArray = rawData.optJSONArray(KEY_TIMEOUT_ACTIONS)
            // Index order is kept, so the surviving actions appear in the list in their original
            // JSON order.
            val timeoutActions = timeoutArray?.let { array ->
                (0 until array.length())
                    .map { index -> array.opt(index) }
                    .filterIsInstance<JSONObject>()
                    .mapNotNull { ScreenParser.parseStandaloneAction(it) }
            }

            // session_ready_action may be absent, giving null
            val sessionReadyAction = ScreenParser.parseStandaloneAction(
                rawData.optJSONObject(KEY_SESSION_READY_ACTION)
            )

            // The arguments are positional and several share a type (String or Long), so a reorder
            // here would still compile but would store the values in the wrong fields.
            return WaitingRoomData(
                conferenceId,
                attendeeId,
                attendeeToken,
                waitingHandshakeUrl,
                heartbeatHandshakeUrl,
                backgroundTimeout,
                globalTimeout,
                timeoutActions,
                sessionReadyAction
            )
        }
    }
}
