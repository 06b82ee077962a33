package com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen

import com.ixsafen.android.sdk.capture.flow.CaptureStepDataBundle

/**
 * Hears the screen before a capture: its start button as an info action, and the document
 * format the member picked, as a bundle that now holds it.
 */
internal interface CaptureInfoStepActionListener : InfoStepActionListener {
    /**
     * Gets the whole step bundle, with the picked format already in it.
     */
    fun onMetaDataEnriched(captureStepDataBundle: CaptureStepDataBundle)
}
