package com.ixsafen.android.sdk.capture.ui.camera.view

import android.content.Context
import android.hardware.Camera
import android.media.MediaRecorder
import android.view.SurfaceView
import android.widget.FrameLayout
import java.io.File

/**
 * The camera preview of the capture screen: the surface that the open camera draws into, and
 * the pictures and recordings of that camera.
 */
@Suppress("DEPRECATION")
internal class CameraSourcePreview(context: Context) : FrameLayout(context) {

    val surfaceView = SurfaceView(context)

    /** The open camera, set by CameraWrapper. */
    var camera: Camera? = null

    /** The running recording, if any. */
    var recorder: MediaRecorder? = null
        private set

    /** The file of the running (or last) recording. */
    var recordingFile: File? = null
        private set

    init {
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Takes a picture with the open camera; its JPEG goes to onPicture.
     */
    fun takePicture(onPicture: (ByteArray) -> Unit) {
        // A null JPEG reaches onPicture as an empty array, never as null. With no camera open,
        // onPicture is never called.
        camera?.takePicture(null, null) { data, _ -> onPicture(data ?: ByteArray(0)) }
    }

    /**
     * Records the open camera into the file until the recorder is stopped.
     */
    fun startRecording(file: File) {
        val camera = camera ?: return
        // MediaRecorder can take the camera only once it is unlocked. It is locked again on
        // failure or in stopRecording.
        camera.unlock()
        recordingFile = file
        val mediaRecorder = MediaRecorder()
        try {
            mediaRecorder.apply {
            setCamera(camera)
            setVideoSource(MediaRecorder.VideoSource.CAMERA)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setOutputFile(file.path)
            setPreviewDisplay(surfaceView.holder.surface)
            prepare()
            start()
            }
        } catch (e: Exception) {
            // On failure the recorder is let go and the camera locked back, so the preview keeps
            // it. The recorder stays null, but recordingFile already names the file.
            mediaRecorder.release()
            camera.lock()
            throw e
        }
        // Set only after start succeeded, so stopRecording never stops a recorder that never
        // started.
        recorder = mediaRecorder
    }

    /**
     * Stops and lets go of the recording, and gives the camera back to the preview.
     */
    fun stopRecording() {
        // stop throws when nothing was recorded. The finally block still releases the recorder and
        // locks the camera.
        try {
            recorder?.stop()
        } finally {
            recorder?.release()
            recorder = null
            camera?.lock()
        }
    }
}
