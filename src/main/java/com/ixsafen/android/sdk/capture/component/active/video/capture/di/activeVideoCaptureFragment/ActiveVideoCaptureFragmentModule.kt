package com.ixsafen.android.sdk.capture.component.active.video.capture.di.activeVideoCaptureFragment

import android.hardware.camera2.CameraCharacteristics
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.CameraWrapper

/**
 * What the active video capture screen's parts get from its camera.
 */
internal object ActiveVideoCaptureFragmentModule {

    /**
     * Reads the wrapper's characteristics on each call; CameraWrapperImpl throws there when there
     * is no front camera.
     */
    fun provideCameraCharacteristics(cameraWrapper: CameraWrapper): CameraCharacteristics =
        cameraWrapper.cameraCharacteristics
}
