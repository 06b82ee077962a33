/*
 * Failure reasons for payload parsing, grouped by payload format, required identifiers and
 * per-provider credentials.
 */
package session2

enum class ErrorCode {

    // payload
    PAYLOAD_EMPTY,
    PAYLOAD_NULL,
    PAYLOAD_SYNTAX_INVALID,

    // auth data
    NO_AUTH_DATA,
    NO_ID,
    NO_ATTENDEE_ID,
    UNKNOWN_VIDEO_PROVIDER,

    TOKBOX_NO_API_KEY,
    TOKBOX_NO_SESSION_ID,
    TOKBOX_NO_TOKEN,

    ACS_NO_TOKEN,
    ACS_NO_IDENTITY,
}
