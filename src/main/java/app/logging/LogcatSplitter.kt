/*
 * Decides whether a message is too long and breaks it into pieces.
 */
package app.logging

interface LogcatSplitter {
    fun split(message: String): List<String>
    fun exceedsLimit(message: String): Boolean
}
