package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera

import android.hardware.camera2.CameraCharacteristics
import android.view.Surface
import io.reactivex.rxjava3.core.Completable

/**
 * The front camera of the active video capture.
 */
internal interface CameraWrapper {
    val cameraCharacteristics: CameraCharacteristics

    /**
     * Opens the camera and runs a capture session that draws into each surface; completes once
     * the session runs, fails when the camera can't be opened or the session can't be set up.
     */
    fun start(surfaces: List<Surface>): Completable

    /**
     * Closes the session and then the camera; calling it again, or before start, does nothing.
     */
    fun close()
}
