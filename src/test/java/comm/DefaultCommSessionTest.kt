/*
 * Runs DefaultCommSession on the main dispatcher with Robolectric's paused main looper, so queued
 * work runs only when idle() is called. The owner records every session reported as terminated.
 * RecordingTracker counts start and stop calls, and its start suspends until cancelled, as a
 * running heartbeat would. One test leaves with no call. The other connects a call adapter, hands
 * over a tracker, leaves, and then hands over a second tracker after the end.
 */
package comm

import android.os.Looper
import app.signaling.ProviderState
import app.signaling.SignalingTracker
import app.video.session.DefaultCallAdapterFactory
import call.CallController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import logging3.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import session.SessionLeaveHandler
import session.SessionOwner
import session2.ConnectCallProperties
import session2.SessionPayload
import session2.VideoProvider

/**
 * A patient join's session ends once: when its call ends (left or dropped), the heartbeat stops and
 * the owner is told.
 */
@RunWith(RobolectricTestRunner::class)
class DefaultCommSessionTest {

    /**
     * Drops every message. withAttributes returns the same object, so derived loggers are silent
     * too.
     */
    private object QuietLogger : Logger {
        override fun withAttributes(extraAttributes: Map<String, String>): Logger = this
        override fun debug(format: String, vararg args: Any?) = Unit
        override fun error(format: String, vararg args: Any?) = Unit
        override fun info(format: String, vararg args: Any?) = Unit
        override fun trace(format: String, vararg args: Any?) = Unit
        override fun warn(format: String, vararg args: Any?) = Unit
    }

    private class RecordingTracker : SignalingTracker {
        var started = 0
        var stopped = 0
        /**
         * Counts the start, then suspends until its coroutine is cancelled, so started stays at 1
         * for as long as the session runs.
         */
        override suspend fun start() {
            started++
            awaitCancellation()
        }

        override fun stop() {
            stopped++
        }

        override fun setOnMessage(onMessage: (ProviderState, String) -> Unit) = Unit
        override fun setOnError(onError: (Exception) -> Unit) = Unit
    }

    private val terminated = mutableListOf<SessionLeaveHandler>()
    private val owner = object : SessionOwner {
        override fun onSessionTerminated(session: SessionLeaveHandler) {
            terminated.add(session)
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds a real call adapter for the TOKBOX provider from the Robolectric application, with
     * null as the third argument.
     */
    private fun tokboxCall(): CallController =
        DefaultCallAdapterFactory(RuntimeEnvironment.getApplication(), QuietLogger, null)
            .createCallAdapter(VideoProvider.TOKBOX)

    @Test
    fun leavingWithoutACallEndsAtOnce() {
        val session = DefaultCommSession(owner, QuietLogger, Dispatchers.Main)
        // With no call set, leaving reports the session to the owner at once. The second leave
        // adds nothing.
        session.leave()
        session.leave()
        assertEquals(listOf<SessionLeaveHandler>(session), terminated)
    }

    @Test
    fun sessionEndsWhenItsCallHasEnded() {
        val session = DefaultCommSession(owner, QuietLogger, Dispatchers.Main)
        val call = tokboxCall()
        session.setAdapter(call)
        // Connects with a parsed payload that holds provider auth data and the display name "Ann".
        // The session then holds a call that leave has to end.
        call.connect(
            SessionPayload.parse(
                """{"id":"v","attendee_id":"a","auth_data":{"video_provider":"tokbox","api_key":"k","session_id":"s","token":"t"}}"""
            ),
            ConnectCallProperties(),
            "Ann"
        )
        val tracker = RecordingTracker()
        // Setting the tracker launches its start on the main dispatcher, which runs only at
        // idle(); after that, started is 1.
        session.setHeartbeatTracker(tracker)
        idle()
        assertEquals(1, tracker.started)

        session.leave()
        // The call ends asynchronously; until then the session is still held.
        assertTrue(terminated.isEmpty())
        // Idling lets the call finish ending. The owner then holds the session exactly once, and
        // the tracker has been stopped once.
        idle()
        assertEquals(listOf<SessionLeaveHandler>(session), terminated)
        assertEquals(1, tracker.stopped)

        // A tracker handed over after the end is stopped at once.
        val late = RecordingTracker()
        // The late tracker is stopped during the call itself, with no idle() needed, and its start
        // never runs.
        session.setHeartbeatTracker(late)
        assertEquals(1, late.stopped)
        assertEquals(0, late.started)
    }
}
