package logging

import logging2.LogEvent

/**
 * Receives log events.
 */
    fun interface LogSink {
    /**
     * Called once for every event the sink receives; no level filtering happens at this point.
     */
    fun dispatch(logEvent: LogEvent)
}
