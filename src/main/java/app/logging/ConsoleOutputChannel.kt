package app.logging

import logging2.LogLevel

/**
 * Destination for formatted console lines, keyed by tag and level.
 */
interface ConsoleOutputChannel {
    fun write(tag: String, level: LogLevel, message: String)
}
