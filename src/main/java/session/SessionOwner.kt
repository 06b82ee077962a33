package session

/**
 * Keeps track of the joined session; told when a session has ended.
 */
interface SessionOwner {
    /**
     * Called with the handler of the session that has ended.
     */
    fun onSessionTerminated(session: SessionLeaveHandler)
}
