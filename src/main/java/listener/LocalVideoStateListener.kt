package listener

fun interface LocalVideoStateListener {
    /**
     * Registered through RtcListeners.setVideoQualityListener; enabled is the new local video state.
     */
    fun onLowQualityChanged(enabled: Boolean)
}
