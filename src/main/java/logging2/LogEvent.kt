/*
 * Immutable record of one log entry: level, message, time, attributes.
 */
package logging2

import core.LogLevel
import org.joda.time.DateTime

data class LogEvent(
    val level: LogLevel,
    val message: String,
    val dateTime: DateTime,
    val attributes: Map<String, String>
)
