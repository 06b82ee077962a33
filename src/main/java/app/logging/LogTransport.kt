/*
 * Receiver that takes a log event and delivers it somewhere.
 */
package app.logging

import logging2.LogEvent

interface LogTransport {
    fun log(logEvent: LogEvent)
}
