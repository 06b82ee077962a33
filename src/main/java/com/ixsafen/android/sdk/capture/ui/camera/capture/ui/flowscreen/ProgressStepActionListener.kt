package com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen

/**
 * Hears the timer of a progress screen: each millisecond tick, and its end.
 */
internal interface ProgressStepActionListener {
    /**
     * Every update names its screen, so one listener can serve several screens.
     */
    fun onProgressUpdate(tillMillis: Int, screenTag: String)

    fun onProgressStepTimerEnd(screenTag: String)
}
