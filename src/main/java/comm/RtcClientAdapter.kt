package comm

import listener.RtcSession

/**
 * Returns the active [RtcSession], or `null` if no session is currently in progress.
 */
fun RtcClient.findSession(): RtcSession? {
    // Null when there is no active session, or when the active one holds no session.
    return connections.getActiveSession()?.getSession()
}
