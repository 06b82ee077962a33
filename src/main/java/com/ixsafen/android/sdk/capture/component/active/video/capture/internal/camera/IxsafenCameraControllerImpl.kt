/*
 * Sets up one recording per start: it may create a persistent input surface, prepares the recorder
 * at the sensor's video size and orientation, then starts the camera over three surfaces in a
 * fixed order: preview, face detector reader, recorder. The surfaces list keeps that order, which
 * setPreviewSurface relies on to swap only the first one. The recording flag tracks whether
 * startRecording ran, so stopRecording and close know whether to stop the recorder or only release
 * it.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera

import android.hardware.camera2.CameraCharacteristics
import android.media.MediaCodec
import android.view.Surface
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.facedetector.FaceDetectorImageReader
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.recorder.RecorderWrapper
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.recorder.persistentsurface.IsPersistentSurfaceSupportedUseCase
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.util.SurfaceSizeProvider
import io.reactivex.rxjava3.core.Completable
import java.io.File

/**
 * Runs the camera into the preview, the face detector's reader and the recorder at once, so that
 * a recording starts without a new session. The recorder records into a persistent input surface
 * where the device supports one, into its own surface otherwise.
 */
internal class IxsafenCameraControllerImpl(
    private val cameraWrapper: CameraWrapper,
    private val recorderWrapper: RecorderWrapper,
    private val faceDetectorImageReader: FaceDetectorImageReader,
    private val isPersistentSurfaceSupportedUseCase: IsPersistentSurfaceSupportedUseCase
) : IxsafenCameraController {

    private var persistentSurface: Surface? = null
    private var recording = false

    /** What the camera draws into: the preview's surface first. */
    private var surfaces = emptyList<Surface>()

    /**
     * Deferred, so the persistent surface and the recorder are made at subscription, not when
     * start is called.
     */
    override fun start(previewSurface: Surface, videoFile: File): Completable = Completable.defer {
        val characteristics = cameraWrapper.cameraCharacteristics
        if (isPersistentSurfaceSupportedUseCase()) {
            persistentSurface = MediaCodec.createPersistentInputSurface()
        }
        val recorderSurface = recorderWrapper.prepare(
            videoFile,
            SurfaceSizeProvider(characteristics).getVideoSize(),
            characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0,
            persistentSurface
        )
        // Index 0 must stay the preview surface, since setPreviewSurface replaces only that one.
        surfaces = listOf(previewSurface, faceDetectorImageReader.surface, recorderSurface)
        cameraWrapper.start(surfaces)
    }

    override fun setPreviewSurface(previewSurface: Surface): Completable = Completable.defer {
        // The old session must close before a new one opens the same camera; the recorder's
        // surface is kept, so the recorder is not prepared again.
        cameraWrapper.close()
        surfaces = listOf(previewSurface) + surfaces.drop(1)
        cameraWrapper.start(surfaces)
    }

    override fun startRecording() {
        recorderWrapper.start()
        recording = true
    }

    override fun stopRecording(): File? {
        if (!recording) return null
        recording = false
        return recorderWrapper.stop()
    }

    override fun close() {
        // A recorder that never started is only released, since stopping an unstarted
        // MediaRecorder throws.
        if (recording) stopRecording() else recorderWrapper.release()
        cameraWrapper.close()
        faceDetectorImageReader.close()
        // Released after the camera has closed, once nothing draws into it any more.
        persistentSurface?.release()
        persistentSurface = null
    }
}
