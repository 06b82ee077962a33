package session

import logging3.Logger
import call.CallController

/**
 * Default implementation of SessionLeaveHandler.
 * Calls callController.leave and notifies the session owner and the session on finish.
 */
internal class SessionLeaver(
    private val sessionOwner: SessionOwner,
    private val logger: Logger,
    override val rtcSession: CallController,
) : SessionLeaveHandler {
    var session: SessionNotifier? = null
        private set

    override fun leave() {
        // The callback is set before leave() so that a leave that completes at once still reaches
        // finishLeave.
        rtcSession.setReconnectHandler { finishLeave(this) }

        logger.debug("Leaving session.")
        rtcSession.disconnect()
    }

    private fun finishLeave(sessionLeaver: SessionLeaver) = with(sessionLeaver) {
        // Clearing the callback first means a second completion signal cannot remove or notify
        // twice.
        rtcSession.setReconnectHandler(null)
        sessionOwner.onSessionTerminated(this)

        // Does nothing when no session has been set.
        session?.notifyEvent(SessionEventType.USER, "User left the session")
    }
}
