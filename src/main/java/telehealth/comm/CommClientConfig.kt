/*
 * Holds the two handshake URLs the communication client is configured with.
 */
package telehealth.comm

data class CommClientConfig(
    val waitingHandshakeUrl: String,
    val heartbeatHandshakeUrl: String
)
