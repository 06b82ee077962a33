package com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen

/**
 * Hears the buttons of a result screen: keep the captured media, or throw it away.
 */
internal interface ResultStepActionListener {
    /**
     * The primary button of the result screen. Discard is the secondary button.
     */
    fun onResultStepConfirmAction(screenTag: String)

    fun onResultStepDiscardAction(screenTag: String)
}
