package com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen

/**
 * Hears the manual capture button of a camera screen.
 */
internal interface CaptureStepActionListener {
    fun onCaptureStepAction(screenTag: String)
}
