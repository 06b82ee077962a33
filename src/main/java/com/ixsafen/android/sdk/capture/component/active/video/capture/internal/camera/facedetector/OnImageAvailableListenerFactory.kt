package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.facedetector

import android.media.ImageReader

/**
 * Makes the listener that hands each new frame to the face detector; while the detector is busy
 * the frame is closed unread, so the reader never runs out of images.
 */
internal class OnImageAvailableListenerFactory(
    private val faceDetector: FaceDetector
) : () -> ImageReader.OnImageAvailableListener {

    override fun invoke() = ImageReader.OnImageAvailableListener { reader ->
        val image = reader.acquireLatestImage() ?: return@OnImageAvailableListener
        if (faceDetector.isReady) {
            faceDetector.process(image)
        } else {
            // Closing hands the buffer back to the reader, so it doesn't run out of images.
            image.close()
        }
    }
}
