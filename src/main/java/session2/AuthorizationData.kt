/*
 * Holds the provider credentials read from a payload's auth_data object.
 */
package session2

data class AuthorizationData(
    val apiKey: String,
    val sessionId: String,
    val meetingLink: String,
    val token: String,
    val videoProvider: VideoProvider,
    val identity: String
)
