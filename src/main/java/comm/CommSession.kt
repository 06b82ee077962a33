package comm

import app.signaling.SignalingTracker
import call.CallController
import session.SessionLeaveHandler

/**
 * The session of a patient join: it holds the call once it is created and keeps the heartbeat
 * running while the call lasts.
 */
interface CommSession : SessionLeaveHandler {

    /**
     * Hands over the heartbeat tracker, which the session starts and stops when the session ends.
     */
    fun setHeartbeatTracker(tracker: SignalingTracker)

    /**
     * Attaches the call of the session.
     */
    fun setAdapter(adapter: CallController)
}
