package app.action

/**
 * Something to do in answer to an API response (close a modal, show the response's error ...).
 */
interface Action {
    /**
     * Runs the action; true when it has dealt with the response, so nothing else needs to.
     */
    fun execute(): Boolean
}
