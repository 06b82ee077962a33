/*
 * Destination that receives each tagged, leveled console log line.
 */
package app.logging

import core.LogLevel

interface ConsoleOutputChannel {
    fun write(tag: String, level: LogLevel, message: String)
}
