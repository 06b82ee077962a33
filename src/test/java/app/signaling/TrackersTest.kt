/*
 * Runs ProviderTracker and HeartbeatTracker against an HttpServer on 127.0.0.1. Its /handshake
 * handler logs the request body and returns handshakeBody. Its /poll handler logs the body and
 * answers with the next state from pollStates, or "waiting" once that queue is empty. The tests
 * set these before starting a tracker and then check the logged requests: the handshake carries
 * the attendee token and every poll carries the token the handshake returned.
 */
package app.signaling

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import logging3.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import session3.MultipartCallFactory
import telehealth.comm.PatientJoinData
import java.net.InetSocketAddress
import java.util.Collections

/**
 * The provider and heartbeat trackers against a small HTTP server on 127.0.0.1: the handshake with
 * the attendee token, then polling with the token that the handshake returned.
 */
@RunWith(RobolectricTestRunner::class)
class TrackersTest {

    /**
     * A logger that discards every call and returns itself for extra attributes.
     */
    private object QuietLogger : Logger {
        override fun withAttributes(extraAttributes: Map<String, String>): Logger = this
        override fun debug(format: String, vararg args: Any?) = Unit
        override fun error(format: String, vararg args: Any?) = Unit
        override fun info(format: String, vararg args: Any?) = Unit
        override fun trace(format: String, vararg args: Any?) = Unit
        override fun warn(format: String, vararg args: Any?) = Unit
    }

    private lateinit var server: HttpServer
    /**
     * Server handler threads add entries while the test thread reads them, so the list is
     * synchronized.
     */
    private val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private var handshakeBody = ""
    private var pollStates = ArrayDeque<String>()

    /**
     * The port is the one the server was given when bound to port 0.
     */
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/handshake") { exchange ->
            requests.add("handshake " + exchange.requestBody.readBytes().decodeToString())
            reply(exchange, handshakeBody)
        }
        server.createContext("/poll") { exchange ->
            requests.add("poll " + exchange.requestBody.readBytes().decodeToString())
            // Takes the next scripted state under the queue's lock; an empty queue answers
            // "waiting".
            val state = synchronized(pollStates) { pollStates.removeFirstOrNull() ?: "waiting" }
            reply(exchange, """{"state":"$state"}""")
        }
        server.start()
    }

    @After
    fun stopServer() {
        server.stop(0)
    }

    /**
     * Sends status 200 with the exact body length, then closes the body.
     */
    private fun reply(exchange: com.sun.net.httpserver.HttpExchange, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun joinData() = PatientJoinData(
        conferenceId = "c1",
        attendeeId = 7,
        attendeeToken = "attendee-token",
        shutdownTimeout = 60_000,
        globalTimeout = 60_000,
        onPollingShutdownAction = {}
    )

    @Test
    fun providerTrackerPollsUntilTheSessionIsReady() = runBlocking {
        // A 20 ms ping_interval keeps the polling loop fast.
        handshakeBody = """{"waiting_token":"wait-1","url":"$base/poll","ping_interval":20}"""
        pollStates = ArrayDeque(listOf("waiting", "waiting", "session_is_ready"))
        val tracker = ProviderTracker(MultipartCallFactory(), "$base/handshake", joinData(), { false }, QuietLogger, Dispatchers.Default)

        // start returns once the session is ready; withTimeout stops a hung test after ten
        // seconds.
        val result = withTimeout(10_000) { tracker.start() }
        tracker.stop()

        assertTrue(result.isSuccess)
        assertTrue(requests.first().startsWith("handshake") && requests.first().contains("attendee-token"))
        val polls = requests.filter { it.startsWith("poll") }
        // Two "waiting" answers and then the ready one make three polls.
        assertEquals(3, polls.size)
        assertTrue(polls.all { it.contains("wait-1") })
    }

    @Test
    fun providerTrackerFailsWithoutTrackingData() = runBlocking {
        // The handshake has a url but no waiting_token, so there is no tracking data.
        handshakeBody = """{"url":"$base/poll"}"""
        val tracker = ProviderTracker(MultipartCallFactory(), "$base/handshake", joinData(), { false }, QuietLogger, Dispatchers.Default)

        val result = withTimeout(10_000) { tracker.start() }

        assertTrue(result.exceptionOrNull() is IllegalArgumentException)
        // The failure happens before any poll is sent.
        assertTrue(requests.none { it.startsWith("poll") })
    }

    @Test
    fun heartbeatKeepsPingingUntilStopped() = runBlocking {
        handshakeBody = """{"heartbeat_token":"beat-1","url":"$base/poll","ping_interval":20}"""
        val tracker = HeartbeatTracker(MultipartCallFactory(), "$base/handshake", joinData(), { false }, QuietLogger, Dispatchers.Default)

        // start returns while the pings go on in the background.
        withTimeout(10_000) { tracker.start() }
        val deadline = System.currentTimeMillis() + 10_000
        // Waits for at least three pings, for at most ten seconds.
        while (requests.count { it.startsWith("poll") } < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        tracker.stop()
        // Lets any poll already in flight finish before the count is taken.
        Thread.sleep(100)
        val afterStop = requests.count { it.startsWith("poll") }
        Thread.sleep(200)

        assertTrue(afterStop >= 3)
        assertTrue(requests.filter { it.startsWith("poll") }.all { it.contains("beat-1") })
        // No poll arrived during the 200 ms after stop.
        assertEquals(afterStop, requests.count { it.startsWith("poll") })
    }
}
