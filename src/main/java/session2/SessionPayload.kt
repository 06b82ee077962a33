/*
 * Turns a JSON session payload into a SessionPayload and reports every missing or invalid part as
 * a SessionException with its ErrorCode. parse rejects null and blank input, decodes the JSON, and
 * requires an auth_data object and a known video_provider. It then reads the string fields and
 * checks id and attendee_id before running the credential check for the chosen provider. The
 * constructor is private, so parse is the only way to build one.
 */
package session2

import org.json.JSONException
import org.json.JSONObject

class SessionPayload private constructor(
    val id: String,
    val attendeeId: String,
    val authData: AuthorizationData,
    private val jwt: String,
) {
    override fun toString(): String {
        return "SessionPayload=[id=$id, attendeeId=$attendeeId, authData=$authData, jwt=$jwt]"
    }

    companion object {

        /**
         * Requires an api key, a session id and a token; the first empty one decides the error.
         */
        private fun validateTokbox(authData: AuthorizationData) {
            if (authData.apiKey.isEmpty()) throw SessionException(ErrorCode.TOKBOX_NO_API_KEY, "tokbox: no api key")
            if (authData.sessionId.isEmpty()) throw SessionException(ErrorCode.TOKBOX_NO_SESSION_ID, "tokbox: no session id")
            if (authData.token.isEmpty()) throw SessionException(ErrorCode.TOKBOX_NO_TOKEN, "tokbox: no token")
        }

        private fun validateAcs(authData: AuthorizationData) {
            if (authData.token.isEmpty()) throw SessionException(ErrorCode.ACS_NO_TOKEN, "acs: no token")
            if (authData.sessionId.isEmpty()) throw SessionException(ErrorCode.TOKBOX_NO_SESSION_ID, "acs: no session id")
            if (authData.identity.isEmpty()) throw SessionException(ErrorCode.ACS_NO_IDENTITY, "acs: no identity")
        }

        /**
         * Requires a meeting link and an identity; the token and api key are not checked here.
         */
        private fun validateTeams(authData: AuthorizationData) {
            if (authData.meetingLink.isEmpty()) throw SessionException(ErrorCode.ACS_NO_TOKEN, "teams: no meeting link")
            if (authData.identity.isEmpty()) throw SessionException(ErrorCode.ACS_NO_IDENTITY, "teams: no identity")
        }

        fun parse(jsonString: String?): SessionPayload {
            if (jsonString == null) throw SessionException(ErrorCode.PAYLOAD_NULL, "payload null")
            // Blank includes whitespace-only text, which is rejected here before JSON decoding is
            // attempted.
            if (jsonString.isBlank()) throw SessionException(ErrorCode.PAYLOAD_EMPTY, "payload empty")

            val payload = try {
                JSONObject(jsonString)
            } catch (e: JSONException) {
                throw SessionException(ErrorCode.PAYLOAD_SYNTAX_INVALID, "payload syntax invalid")
            }

            val authJson = try {
                payload.getJSONObject("auth_data")
            } catch (e: JSONException) {
                throw SessionException(ErrorCode.NO_AUTH_DATA, "no authorization data")
            }

            val provider = try {
                // optString returns an empty string for a missing key, so an absent provider
                // reaches fromName as empty and comes back null, which is handled below.
                VideoProvider.fromName(authJson.optString("video_provider"))
            } catch (e: JSONException) {
                throw SessionException(ErrorCode.UNKNOWN_VIDEO_PROVIDER, "unknown video provider")
            }

            if (provider == null) {
                throw SessionException(ErrorCode.UNKNOWN_VIDEO_PROVIDER, "unknown video provider")
            }

            // Missing credential keys become empty strings rather than errors; the per-provider
            // checks below decide which of them must be present.
            val authData = AuthorizationData(
                apiKey = authJson.optString("api_key"),
                sessionId = authJson.optString("session_id"),
                meetingLink = authJson.optString("meeting_link"),
                token = authJson.optString("token"),
                videoProvider = provider,
                identity = authJson.optString("identity")
            )

            val p = SessionPayload(
                id = payload.optString("id"),
                attendeeId = payload.optString("attendee_id"),
                authData = authData,
                jwt = payload.optString("jwt")
            )

            // id and attendee_id are checked before the credentials, so a payload missing both id
            // and token reports NO_ID.
            if (p.id.isEmpty()) throw SessionException(ErrorCode.NO_ID, "no id")
            if (p.attendeeId.isEmpty()) throw SessionException(ErrorCode.NO_ATTENDEE_ID, "no attendee id")

            when (authData.videoProvider) {
                VideoProvider.TOKBOX ->
                    validateTokbox(authData)
                VideoProvider.ACS ->
                    validateAcs(authData)
                VideoProvider.TEAMS ->
                    validateTeams(authData)
            }

            return p
        }
    }
}
