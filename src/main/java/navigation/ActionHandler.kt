package navigation

/**
 * Carries out one action of a screen (e.g. showing a screen, closing a modal one) when a field or
 * the screen triggers it.
 */
interface ActionHandler {
    /**
     * Takes no arguments, so each handler carries what its action needs.
     */
    fun execute()
}
