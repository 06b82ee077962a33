package logging2

import app.logging.LogTransport
import core.LogLevel

/**
 * A specification of a [LogTransport] to use and the minimum level of log events that should be
 * accepted by it.
 */
data class LogTransportSpec(
    val logTransport: LogTransport,
    val minLogLevel: LogLevel
)
