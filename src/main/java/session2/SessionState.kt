/*
 * Whether a session is connected or disconnected.
 */
package session2

enum class SessionState {
    CONNECTED,
    DISCONNECTED
}
