/*
 * Logging interface with one printf-style method per level, plus a way to derive a logger that
 * carries extra attributes.
 */
package logging3

interface Logger {

    fun withAttributes(extraAttributes: Map<String, String>): Logger

    fun debug(format: String, vararg args: Any?)
    fun error(format: String, vararg args: Any?)
    fun info(format: String, vararg args: Any?)
    fun trace(format: String, vararg args: Any?)
    fun warn(format: String, vararg args: Any?)
}
