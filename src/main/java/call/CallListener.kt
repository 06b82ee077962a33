package call

/**
 * Receives the outcome of [CallController.connect].
 */
interface CallListener {

    /**
     * The call is connected.
     */
    fun onConnected()

    /**
     * The call could not be connected, or failed after connecting.
     */
    fun onConnectionFailed(exception: Exception)
}
