package connector2

import listener.RtcListeners

fun interface ConnectorHolder {
    /**
     * Called with the RtcListeners of the call once it has been created, so listeners can be set.
     */
    fun onError(listeners: RtcListeners)
}
