/*
 * Bundles a parsed session payload, call switches and participant name.
 */
package session2

data class ConnectData(
    val sessionPayload: SessionPayload,
    val connectCallProperties: ConnectCallProperties,
    val participantName: String
)
