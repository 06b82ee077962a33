package listener

/**
 * Registered through RtcListeners.setAudioChangeListener; told when the local microphone is turned
 * on or off.
 */
fun interface AudioChangeListener {
    fun onAudioChanged()
}
