package call

/**
 * Called by a [CallController] when its call has ended, so the owner can leave or rejoin it.
 */
fun interface ReconnectHandler {
    /**
     * Called once the call has ended; the owner decides whether to rejoin.
     */
    fun onReconnectRequested()
}
