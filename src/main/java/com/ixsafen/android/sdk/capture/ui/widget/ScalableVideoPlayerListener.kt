package com.ixsafen.android.sdk.capture.ui.widget

/**
 * Hears the video player: playback started, paused or finished, or the file could not be played.
 */
internal interface ScalableVideoPlayerListener {
    fun onVideoStarted()

    fun onVideoPaused()

    fun onVideoFinished()

    fun onVideoError()
}
