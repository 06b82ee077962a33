package connector2

import listener.RtcListeners

internal interface ConnectorHolder {
    /**
     * Called on error with the RtcListeners to use.
     */
    fun onError(listeners: RtcListeners)
}
