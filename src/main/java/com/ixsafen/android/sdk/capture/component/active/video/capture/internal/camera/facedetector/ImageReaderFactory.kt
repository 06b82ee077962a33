package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.facedetector

import android.graphics.ImageFormat
import android.media.ImageReader
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.util.SurfaceSizeProvider

/**
 * Makes the face detector's ImageReader: YUV frames of the face detection size, handed to the
 * reader's listener. Three may be held at a time: the frame whose detection is closing it, the
 * next one looked at, and the one that acquireLatestImage takes before it lets the older go.
 */
internal class ImageReaderFactory(
    private val surfaceSizeProvider: SurfaceSizeProvider,
    private val imageReader: FaceDetectorImageReaderImpl
) : () -> ImageReader {

    override fun invoke(): ImageReader {
        val size = surfaceSizeProvider.getFaceDetectionSize()
        // With a null handler the listener runs on the calling thread's looper, so the thread that
        // calls this needs one.
        return ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, MAX_IMAGES).apply {
            setOnImageAvailableListener(imageReader.onImageAvailableListener, null)
        }
    }

    private companion object {
        const val MAX_IMAGES = 3
    }
}
