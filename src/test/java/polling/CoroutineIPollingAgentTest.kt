package polling

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import logging3.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The poll loop's timeouts: the global one ends polling quietly, a long shutdown runs the shutdown action. */
class CoroutineIPollingAgentTest {

    /**
     * Drops every message; withAttributes hands back the same logger.
     */
    private object SilentLogger : Logger {
        override fun withAttributes(extraAttributes: Map<String, String>): Logger = this
        override fun debug(format: String, vararg args: Any?) {}
        override fun error(format: String, vararg args: Any?) {}
        override fun info(format: String, vararg args: Any?) {}
        override fun trace(format: String, vararg args: Any?) {}
        override fun warn(format: String, vararg args: Any?) {}
    }

    @Test
    fun theGlobalTimeoutEndsPollingWithoutTheShutdownAction() = runBlocking {
        var polls = 0
        var shutdowns = 0
        // The poll action counts its calls, so the results run 1, 2, 3 and on.
        val agent = CoroutineIPollingAgent(
            action = { ++polls },
            isShuttingDown = { false },
            onShutdownAction = { shutdowns++ },
            onShutdownActionDispatcher = Dispatchers.Unconfined,
            logger = SilentLogger
        )
        val results = mutableListOf<Int>()
        // A 150 ms limit with a 20 ms delay allows about 7 polls; the count depends on timing, so
        // only their order is checked.
        val job = launch { agent.poll(pollDelay = 20, shuttingDownTimeout = 10, globalTimeout = 150).collect { results.add(it) } }
        job.join()

        // The global timeout ends the job by cancelling it, not by finishing the flow.
        assertTrue(job.isCancelled)
        assertEquals(0, shutdowns)
        // Each result comes after a delay, in order.
        assertTrue(results.isNotEmpty())
        // No poll is lost or repeated: the results are exactly 1 to n.
        assertEquals((1..results.size).toList(), results)
    }

    @Test
    fun aShutdownLastingLongerThanItsTimeoutRunsTheShutdownActionOnce() = runBlocking {
        var shutdowns = 0
        // The Unconfined dispatcher runs the shutdown action on the calling thread without a hop,
        // so its count is set when join returns.
        val agent = CoroutineIPollingAgent(
            action = { "ping" },
            isShuttingDown = { true },
            onShutdownAction = { shutdowns++ },
            onShutdownActionDispatcher = Dispatchers.Unconfined,
            logger = SilentLogger
        )
        // The agent is always shutting down; after 60 ms of it the shutdown action runs, far
        // before the 10 s limit.
        val job = launch { agent.poll(pollDelay = 10, shuttingDownTimeout = 60, globalTimeout = 10_000).collect {} }
        job.join()

        // Once, although about six 10 ms polls fall in that shutdown time.
        assertEquals(1, shutdowns)
    }

    @Test
    fun abortStopsARunningPoll() = runBlocking {
        val agent = CoroutineIPollingAgent(
            action = { Unit },
            isShuttingDown = { false },
            onShutdownAction = {},
            onShutdownActionDispatcher = Dispatchers.Unconfined,
            logger = SilentLogger
        )
        var seen = 0
        val job = launch {
            agent.poll(pollDelay = 5, shuttingDownTimeout = 1_000, globalTimeout = 60_000).collect {
                // abort is called from inside the collection, at the second item.
                if (++seen == 2) agent.abort()
            }
        }
        job.join()
        // No third item: the abort ended the flow, long before the 60 s global timeout.
        assertEquals(2, seen)
    }
}
