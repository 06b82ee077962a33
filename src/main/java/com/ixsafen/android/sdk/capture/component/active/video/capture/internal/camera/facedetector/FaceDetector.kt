package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.facedetector

import android.media.Image
import io.reactivex.rxjava3.core.Observable

/**
 * Finds a face in camera frames. Frames go in through process; one result per frame comes out
 * of resultObservable. isReady is false while a frame is being looked at, so a caller can drop
 * frames meanwhile.
 */
internal interface FaceDetector {
    /**
     * Frames closed unread while the detector is busy produce no result.
     */
    val resultObservable: Observable<FaceDetectorResult>

    val isReady: Boolean

    /**
     * Takes the image over: it is closed once looked at.
     */
    fun process(image: Image)

    fun close()
}
