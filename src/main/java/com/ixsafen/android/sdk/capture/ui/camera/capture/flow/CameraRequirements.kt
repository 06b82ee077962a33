package com.ixsafen.android.sdk.capture.ui.camera.capture.flow

import com.ixsafen.android.sdk.capture.ui.camera.TorchMode
import com.ixsafen.android.sdk.capture.ui.camera.capture.VideoCaptureConfig

/**
 * What a flow step needs from the camera. Requirements compare by value, so handing the
 * presenter an equal requirement leaves the camera as it is.
 */
internal sealed class CameraRequirements {
    /**
     * Only VideoCapture declares this as var, so its torch can be switched in place; as a
     * constructor property the new value also takes part in equals.
     */
    abstract val torchMode: TorchMode

    /**
     * No camera: the preview is stopped and released.
     */
    data class None(override val torchMode: TorchMode = TorchMode.OFF) : CameraRequirements()

    /**
     * Still pictures from the preview.
     */
    data class ImageCapture(override val torchMode: TorchMode) : CameraRequirements()

    /**
     * Video recording with the given limits; the flow switches the torch while recording.
     */
    data class VideoCapture(
        val captureConfig: VideoCaptureConfig,
        override var torchMode: TorchMode
    ) : CameraRequirements()
}

/**
 * Limits of a document liveness video: at most 30 s or 50 MB, stopped when free space falls
 * under 10 MB.
 */
internal fun createVideoCaptureConfig() = VideoCaptureConfig(
    maxDurationMillis = 30_000L,
    maxSize = 50L * 1024 * 1024,
    outOfStorageThreshold = 10L * 1024 * 1024
)
