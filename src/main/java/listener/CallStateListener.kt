package listener

import session2.ConnectionStatus

/**
 * Registered through RtcListeners.setSelectionListener to receive each connection status.
 */
interface CallStateListener {

    /**
     * Called when the call status changes.
     *
     * @param status current call status.
     */
    fun onSelected(status: ConnectionStatus)
}
