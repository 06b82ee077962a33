/*
 * Marks whether a connection is up or down.
 */
package session2

enum class ConnectionStatus {
    CONNECTED,
    DISCONNECTED,
}
