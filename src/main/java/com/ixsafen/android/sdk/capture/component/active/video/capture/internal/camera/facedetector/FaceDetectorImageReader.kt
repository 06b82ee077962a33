package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.facedetector

import android.view.Surface

/**
 * A camera output surface whose frames go to the face detector.
 */
internal interface FaceDetectorImageReader {
    val surface: Surface

    /**
     * The controller calls this only after the camera that draws into the surface is closed.
     */
    fun close()
}
