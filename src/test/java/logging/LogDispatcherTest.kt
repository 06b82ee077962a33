package logging

import app.logging.LogTransport
import core.LogLevel
import logging2.LogEvent
import logging2.LogTransportSpec
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Each transport gets the events at its minimum level and above; NOTHING lets nothing through.
 */
class LogDispatcherTest {
    /**
     * Keeps only the level of each event, in the order the dispatcher hands them over.
     */
    private class Recorder : LogTransport {
        val levels = mutableListOf<LogLevel>()
        override fun log(logEvent: LogEvent) {
            levels.add(logEvent.level)
        }
    }

    @Test
    fun eventsReachTransportsFromTheirMinimumLevelUp() {
        val warnings = Recorder()
        val everything = Recorder()
        val silent = Recorder()
        // NOTHING as a minimum must let no level through, not even CRITICAL.
        val dispatcher = LogDispatcher(
            listOf(
                LogTransportSpec(warnings, LogLevel.WARN),
                LogTransportSpec(everything, LogLevel.TRACE),
                LogTransportSpec(silent, LogLevel.NOTHING),
            )
        )
        // Every level but NOTHING, from lowest to highest.
        val sent = listOf(LogLevel.TRACE, LogLevel.DEBUG, LogLevel.INFO, LogLevel.WARN, LogLevel.ERROR, LogLevel.CRITICAL)
        // Message, time and attributes play no part; only the level decides where an event goes.
        sent.forEach { dispatcher.dispatch(LogEvent(it, "m", DateTime.now(), emptyMap())) }

        // A WARN minimum drops TRACE, DEBUG and INFO and keeps WARN itself.
        assertEquals(listOf(LogLevel.WARN, LogLevel.ERROR, LogLevel.CRITICAL), warnings.levels)
        assertEquals(sent, everything.levels)
        assertEquals(emptyList<LogLevel>(), silent.levels)
    }
}
