/*
 * Gives the camera a Surface backed by an ImageReader and supplies a listener tied to the face
 * detector. Both are built by their factories on first use, and this instance is passed to the
 * reader's factory.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.facedetector

import android.media.ImageReader
import android.view.Surface

import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.util.SurfaceSizeProvider

internal class FaceDetectorImageReaderImpl(
    surfaceSizeProvider: SurfaceSizeProvider,
    faceDetector: FaceDetector,
) : FaceDetectorImageReader {

    override val surface: Surface by lazy { imageReader.surface }

    private val imageReader: ImageReader by lazy(
        ImageReaderFactory(surfaceSizeProvider, this),
    )

    internal val onImageAvailableListener: ImageReader.OnImageAvailableListener by lazy(
        OnImageAvailableListenerFactory(faceDetector),
    )

    override fun close() {
        // Reading imageReader here creates the reader if surface was never read, so close always
        // acts on a real reader.
        imageReader.close()
    }

    private companion object {
        @Deprecated(
            message = "Deprecated, now it only used for the initial creation of the ImageReader.",
        )
        const val IMAGE_READER_MAX_IMAGES = 2
    }
}
