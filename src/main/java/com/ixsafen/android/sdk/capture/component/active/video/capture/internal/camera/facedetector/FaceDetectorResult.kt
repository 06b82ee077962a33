package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.facedetector

import com.ixsafen.android.sdk.capture.internal.util.IxsafenRectF

/**
 * What the face detector made of one frame.
 */
internal sealed class FaceDetectorResult {
    /**
     * A face's bounds (mirrored, as the member sees the front camera) inside the frame's rect,
     * and how far the head is turned left or right, in degrees.
     */
    data class FaceDetected(
        val frameRect: IxsafenRectF,
        val faceRect: IxsafenRectF,
        val yawAngle: Float
    ) : FaceDetectorResult()

    /**
     * Only for a frame that was looked at; a frame dropped while the detector is busy gives no
     * result at all.
     */
    object FaceNotDetected : FaceDetectorResult()

    data class Error(val message: String) : FaceDetectorResult()
}
