package session

/**
 * Events of a session: the provider states of the signaling layer, plus the user's own leave.
 */
enum class SessionEventType {
    REMOTE,
    DONE,
    SURVEY,
    WAIT,
    /**
     * The user leaving on their own; this is not a provider state.
     */
    USER
}
