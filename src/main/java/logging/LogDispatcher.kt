/*
 * Sends each log event to the transports in list order, skipping any transport whose minimum level
 * has a higher priority than the event's level.
 */
package logging

import logging2.LogEvent
import logging2.LogTransportSpec

class LogDispatcher(logTransportSpecList: List<LogTransportSpec>) : LogSink {
    private val transports = logTransportSpecList

    override fun dispatch(logEvent: LogEvent) {
        for (spec in transports) {
            if(shouldLog(logEvent, spec)) {
                spec.logTransport.log(logEvent)
            }
        }
    }

    private fun shouldLog(logEvent: LogEvent, spec: LogTransportSpec): Boolean =
        logEvent.level.priority() >= spec.minLogLevel.priority()
}
