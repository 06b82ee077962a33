package listener

import session2.ConnectionStatus

/**
 * Registered through RtcListeners.setStateListener to receive each connection status.
 */
fun interface CallStateListener {

    /**
     * Called when the call status changes.
     *
     * @param status current call status.
     */
    fun onStatusChanged(status: ConnectionStatus)
}
