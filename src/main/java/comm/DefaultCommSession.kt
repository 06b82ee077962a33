package comm

import app.signaling.SignalingTracker
import call.CallController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import logging3.Logger
import session.SessionOwner

/**
 * Default [CommSession]. The session ends once, when its call ends or when it is left without a
 * call: the heartbeat stops and the [sessionOwner] is told.
 */
class DefaultCommSession(
    private val sessionOwner: SessionOwner,
    private val logger: Logger,
    dispatcher: CoroutineDispatcher,
) : CommSession {

    /**
     * Runs the heartbeat; cancelled when the session ends.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    override var rtcSession: CallController? = null
        private set

    private var heartbeatTracker: SignalingTracker? = null

    var terminated = false
        private set

    /**
     * The call's end (its own or after [leave]) ends the session.
     */
    override fun setAdapter(adapter: CallController) {
        rtcSession = adapter
        // This handler is the only place the call's end reaches the session. onCallEnded clears it
        // again.
        adapter.setReconnectHandler { onCallEnded() }
    }

    /**
     * A tracker handed over earlier is stopped and replaced; a failing heartbeat is logged and does
     * not end the call.
     */
    override fun setHeartbeatTracker(tracker: SignalingTracker) {
        // A tracker handed over after the end is stopped at once and never started.
        if (terminated) {
            tracker.stop()
            return
        }
        // Only one heartbeat runs at a time, because the earlier tracker stops before the new one
        // starts.
        heartbeatTracker?.stop()
        heartbeatTracker = tracker
        scope.launch {
            try {
                tracker.start()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.error("Heartbeat failed: ${e.message}")
            }
        }
    }

    /**
     * Leaves the call; the session ends when the call reports that it has ended, or at once when
     * there is no call.
     */
    override fun leave() {
        logger.debug("Leaving comm session.")
        val adapter = rtcSession
        if (adapter == null) {
            terminate()
        } else {
            adapter.disconnect()
        }
    }

    private fun onCallEnded() {
        logger.debug("Call of the comm session ended.")
        rtcSession?.setReconnectHandler(null)
        terminate()
    }

    private fun terminate() {
        // Both leave and the call's end lead here, so this guard makes sure sessionOwner is told
        // only once.
        if (terminated) return
        terminated = true
        heartbeatTracker?.stop()
        heartbeatTracker = null
        // Cancelled before the owner is told, so no heartbeat runs past the end.
        scope.cancel()
        sessionOwner.onSessionTerminated(this)
    }
}
