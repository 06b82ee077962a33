/*
 * Builds a log event with the current time, the formatted message and this logger's fixed
 * attributes, then hands it to the sink. The level methods differ only in the level they pass.
 * withAttributes returns a new logger and leaves this one unchanged.
 */
package logging3

import logging.LogSink
import logging2.LogEvent
import core.LogLevel
import org.joda.time.DateTime

internal class DefaultLogger(private val attributes: Map<String, String>, private val logEngineCore: LogSink) :
    Logger {

    private fun log(level: LogLevel, format: String, args: Array<out Any?>) {
        val dateTime = DateTime.now()
        // String.format throws on a format that doesn't match args, and then nothing reaches the
        // sink.
        val logEvent = LogEvent(
            level = level,
            message = String.format(format, *args),
            dateTime = dateTime,
            attributes = attributes
        )

        logEngineCore.dispatch(logEvent)
    }

    override fun withAttributes(extraAttributes: Map<String, String>): Logger {
        // Keys in extraAttributes override same-named existing keys, because map plus keeps the
        // right-hand value.
        return DefaultLogger(
            attributes + extraAttributes,
            logEngineCore
        )
    }

    override fun debug(format: String, vararg args: Any?) {
        log(LogLevel.DEBUG, format, args)
    }

    override fun error(format: String, vararg args: Any?) {
        log(LogLevel.ERROR, format, args)
    }

    override fun info(format: String, vararg args: Any?) {
        log(LogLevel.INFO, format, args)
    }

    override fun trace(format: String, vararg args: Any?) {
        log(LogLevel.TRACE, format, args)
    }

    override fun warn(format: String, vararg args: Any?) {
        log(LogLevel.WARN, format, args)
    }
}
