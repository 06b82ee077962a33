package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera

import android.view.Surface
import io.reactivex.rxjava3.core.Completable
import java.io.File

/**
 * The camera of the active video capture: the preview, the face detector's frames and the
 * recording of one video.
 */
internal interface IxsafenCameraController {

    /**
     * Opens the camera into the preview surface and the face detector, with a recording into the
     * file prepared; completes once the frames flow.
     */
    fun start(previewSurface: Surface, videoFile: File): Completable

    /**
     * Has the started camera draw into a new preview surface, the recording going on; completes
     * once the frames flow again.
     */
    fun setPreviewSurface(previewSurface: Surface): Completable

    fun startRecording()

    /**
     * Stops the recording; its file, if one ran.
     */
    fun stopRecording(): File?

    fun close()
}
