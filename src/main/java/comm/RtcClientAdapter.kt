package comm

import call.CallController

/**
 * Returns the call of the active session, or `null` if no session is currently in progress.
 */
fun RtcClient.findSession(): CallController? {
    // Null when there is no active session, or when the active one holds no session.
    return connections.activeSession?.rtcSession
}
