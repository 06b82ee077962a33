package listener

interface LocalVideoStateListener {
    /**
     * Registered through RtcListeners.setToggleListener; enabled is the new local video state.
     */
    fun onToggled(enabled: Boolean)
}
