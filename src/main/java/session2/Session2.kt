/*
 * Describes a session: its state, active flag, identifiers and stream list.
 */
package session2

interface Session2 {
    val state: SessionState
    val streams: ArrayList<Stream2>
    val sessionIdValue: String
    var isActive: Boolean
    val id: String

    val isConnected: Boolean
}
