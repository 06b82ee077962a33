/*
 * Drives a SessionConnector end to end under Robolectric, with a real DefaultCallAdapterFactory
 * and a logger that discards its output. Every callback made by the connector, its two owners, the
 * state listener and the stats listener is appended to a list. The tests run the main looper so
 * that queued work happens, then assert on those lists. One test joins, leaves and checks the
 * stats; the other aborts before the looper runs.
 */
package app.call

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.video.session.DefaultCallAdapterFactory
import connector.SessionConnector
import connector2.Connector
import connector2.ConnectorHolder
import connector2.ConnectorOwner
import logging3.Logger
import model.StatsListener
import model.StreamStatsSummary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import session.SessionLeaveHandler
import session.SessionOwner
import session2.ConnectCallProperties
import session2.ConnectData
import session2.ConnectionStatus
import session2.SessionPayload

/**
 * A Tokbox visit through SessionConnector and VideoSessionManager, on the OpenTok stand-in: the
 * connector's states, the owners' callbacks, the call's status, its log events and stats.
 */
@RunWith(RobolectricTestRunner::class)
class VideoCallFlowTest {

    /**
     * Returns itself from withAttributes, so loggers scoped with attributes stay silent too.
     */
    private object QuietLogger : Logger {
        override fun withAttributes(extraAttributes: Map<String, String>): Logger = this
        override fun debug(format: String, vararg args: Any?) = Unit
        override fun error(format: String, vararg args: Any?) = Unit
        override fun info(format: String, vararg args: Any?) = Unit
        override fun trace(format: String, vararg args: Any?) = Unit
        override fun warn(format: String, vararg args: Any?) = Unit
    }

    /**
     * Each list records one kind of callback in arrival order; JUnit makes a new instance for each
     * test, so every test starts with empty lists.
     */
    private val events = mutableListOf<String>()
    private val stats = mutableListOf<Map<String, StreamStatsSummary>>()
    private val statuses = mutableListOf<ConnectionStatus>()
    private val finished = mutableListOf<Connector>()
    private val established = mutableListOf<SessionLeaveHandler>()
    private val terminated = mutableListOf<SessionLeaveHandler>()
    private val results = mutableListOf<Result<Any?>>()

    private val statsListener = object : StatsListener {
        override fun onLogEvent(attributes: Map<String, String>) {
            // getValue throws when the key is absent, so any log event without log_status_cd fails
            // the test.
            events.add(attributes.getValue("log_status_cd"))
        }

        override fun onStreamStats(stats: Map<String, StreamStatsSummary>) {
            this@VideoCallFlowTest.stats.add(stats)
        }
    }

    private val connectorOwner = object : ConnectorOwner {
        override fun onSessionEstablished(handler: SessionLeaveHandler) {
            established.add(handler)
        }

        override fun onConnectorFinished(connector: Connector) {
            finished.add(connector)
        }
    }

    private val sessionOwner = object : SessionOwner {
        override fun onSessionTerminated(session: SessionLeaveHandler) {
            terminated.add(session)
        }
    }

    private fun newConnector(): SessionConnector {
        // The visit is parsed from inline JSON, so both tests start from the same payload.
        val payload = SessionPayload.parse(
            """{"id":"visit-1","attendee_id":"att-7","jwt":"j",
               "auth_data":{"video_provider":"tokbox","api_key":"k","session_id":"s","token":"t"}}"""
        )
        val factory = DefaultCallAdapterFactory(RuntimeEnvironment.getApplication(), QuietLogger, statsListener)
        // The holder installs the state listener, so every ConnectionStatus the call reports lands
        // in statuses.
        val holder = ConnectorHolder { listeners -> listeners.setStateListener { statuses.add(it) } }
        // The listener added here receives the connector's result: the leave handler on success,
        // or the exception that ended the attempt.
        return SessionConnector(
            factory,
            connectorOwner,
            sessionOwner,
            ConnectData(payload, ConnectCallProperties(), "Ann"),
            QuietLogger,
            holder
        ).also { connector -> connector.addListener { results.add(it) } }
    }

    /**
     * Runs every task queued on the paused main looper; until it is called, any connection work
     * posted there has not happened.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun visitConnectsOnceAndEndsWhenLeft() {
        val connector = newConnector()
        // start returns a Result at once; success only means the attempt has begun.
        assertTrue(connector.start().isSuccess)
        // While the call connects, another start is refused.
        assertTrue(connector.start().exceptionOrNull() is Connector.ConnectorAlreadyRunningException)

        // After the queued work runs, the connector has finished once, one handler is established,
        // and the result carries that handler.
        idle()
        assertEquals(listOf<Connector>(connector), finished)
        assertEquals(1, established.size)
        assertTrue(results.single().getOrNull() is SessionLeaveHandler)
        assertEquals(listOf(ConnectionStatus.CONNECTED), statuses)
        assertEquals(listOf("SESSION_SESSION_CONNECTED", "PUBLISHER_STREAM_CREATED"), events)
        // Once a connector has finished, it refuses further starts with a different exception than
        // while it is running.
        assertTrue(connector.start().exceptionOrNull() is Connector.ConnectorFinishedException)

        // Leaving ends the call; the session owner hears it once the call has ended.
        val leaver = established.single()
        leaver.leave()
        // Termination is not reported during leave() itself, only after the looper has run.
        assertTrue(terminated.isEmpty())
        idle()
        assertEquals(listOf(leaver), terminated)
        assertEquals(listOf(ConnectionStatus.CONNECTED, ConnectionStatus.DISCONNECTED), statuses)
        assertEquals("SESSION_SESSION_DISCONNECTED", events.last())

        // The stats of the published stream are reported with their end time.
        val summary = stats.single().values.single()
        assertNotNull(summary.endTime)
    }

    @Test
    fun abortBeforeConnectingReportsAborted() {
        val connector = newConnector()
        connector.start()
        // Aborting right after start, before idle(), ends the attempt without a connection.
        connector.abort()

        assertTrue(results.single().exceptionOrNull() is Connector.ConnectorAbortedException)
        assertEquals(listOf<Connector>(connector), finished)
        // An aborted connector refuses later starts with the aborted exception rather than the
        // finished one.
        assertTrue(connector.start().exceptionOrNull() is Connector.ConnectorAbortedException)
    }
}
