package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.recorder

import android.media.MediaRecorder
import android.util.Size
import android.view.Surface
import java.io.File

/**
 * The video recorder of the active video capture: an MP4 of the camera's frames, drawn into the
 * recorder's surface, or into the persistent input surface that it was prepared with.
 */
internal class RecorderWrapper {

    private var recorder: MediaRecorder? = null

    /** The file of the prepared (or last) recording. */
    var file: File? = null
        private set

    /**
     * Prepares a recording into the file at the size, turned by the orientation (degrees); its
     * frames come through the persistent surface when one is given. Returns the surface that the
     * camera draws into.
     */
    @Suppress("DEPRECATION")
    fun prepare(file: File, size: Size, orientation: Int, persistentSurface: Surface?): Surface {
        this.file = file
        val recorder = MediaRecorder().apply {
            // MediaRecorder needs this order (source, then format, then file and encoder settings)
            // and throws IllegalStateException otherwise.
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(file.path)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setVideoSize(size.width, size.height)
            setVideoFrameRate(FRAME_RATE)
            // 2,000,000 bits/s at 30 fps is 250 KB a second, about 15 MB a minute.
            setVideoEncodingBitRate(BIT_RATE)
            setOrientationHint(orientation)
            // setInputSurface has to come before prepare().
            persistentSurface?.let { setInputSurface(it) }
            prepare()
        }
        this.recorder = recorder
        // recorder.surface is only valid after prepare().
        return persistentSurface ?: recorder.surface
    }

    fun start() {
        recorder?.start()
    }

    /**
     * Stops the recording and lets the recorder go; the recorded file, if a recording ran.
     */
    fun stop(): File? {
        val recorder = recorder ?: return null
        // Cleared first, so a stop that throws leaves no recorder to be stopped or released again.
        this.recorder = null
        try {
            recorder.stop()
        } finally {
            // stop throws when no valid frames were recorded; release still runs, and the
            // exception goes on to the caller.
            recorder.release()
        }
        return file
    }

    /**
     * Lets a recorder go without stopping it (one that never started).
     */
    fun release() {
        recorder?.release()
        recorder = null
    }

    private companion object {
        const val FRAME_RATE = 30
        const val BIT_RATE = 2_000_000
    }
}
