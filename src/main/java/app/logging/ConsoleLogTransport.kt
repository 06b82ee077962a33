/*
 * Writes log events to a console channel, tagged with this class's simple name, putting any
 * attributes before the message and splitting text into numbered chunks when the splitter reports
 * it is over its limit.
 */
package app.logging

import logging2.LogEvent
import core.LogLevel

class ConsoleLogTransport internal constructor(
    private val logcatSplitter: LogcatSplitter,
    private val consoleOutputChannel: ConsoleOutputChannel
) : LogTransport {

    companion object {
        private val tag: String = ConsoleLogTransport::class.java.simpleName
    }

    private fun attributesToString(attributes: Map<String, String>): String =
        if (attributes.isNotEmpty()) {
            val lines = attributes.map { entry -> "\n\t${entry.key}: \"${entry.value}\"" }
            " \nAttributes:$lines\n"
        } else {
            ""
        }

    private fun formatMessage(logEvent: LogEvent): String {
        val attributes = attributesToString(logEvent.attributes)
        return "${attributes}Message: ${logEvent.message}"
    }

    /**
     * Chunks are numbered from one, so a three-chunk split writes "chunk 1 of 3:" through "chunk 3
     * of 3:", each followed directly by its chunk text.
     */
    private fun logChunked(level: LogLevel, x: String) {
        val split = logcatSplitter.split(x)
        val chunks = split.size

        split.forEachIndexed { i, chunk ->
            logLine(level, "chunk ${i + 1} of $chunks:$chunk")
        }
    }

    override fun log(logEvent: LogEvent) {
        val message = formatMessage(logEvent)
        val level = logEvent.level

        // The limit is checked against the full formatted text, attributes included.
        if (logcatSplitter.exceedsLimit(message)) {
            logChunked(level, message)
        } else {
            logLine(level, message)
        }
    }

    private fun logLine(level: LogLevel, message: String) {
        consoleOutputChannel.write(tag, level, message)
    }
}
