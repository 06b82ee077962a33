package session

/**
 * Receives the events of a session with a readable message.
 */
fun interface SessionNotifier {
    /**
     * A fun interface, so Kotlin callers can pass a lambda.
     */
    fun notifyEvent(type: SessionEventType, message: String)
}
