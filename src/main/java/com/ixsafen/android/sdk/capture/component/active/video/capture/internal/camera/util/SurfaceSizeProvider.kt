package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.util

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.media.MediaRecorder
import android.util.Size

/**
 * Sizes of the camera's output surfaces.
 */
internal class SurfaceSizeProvider(private val cameraCharacteristics: CameraCharacteristics) {

    /**
     * The largest YUV size the camera offers that is no bigger than 640 x 480 in area, enough to
     * find a face and cheap to look at; the smallest offered when none is that small.
     */
    fun getFaceDetectionSize(): Size {
        // lastOrNull and first below rely on AreaComparator putting the smallest area first.
        val sizes = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(ImageFormat.YUV_420_888)
            ?.sortedWith(AreaComparator())
            .orEmpty()
        // A camera with no stream map, or with no sizes of this kind, throws
        // IllegalArgumentException here. It does not return a size the camera can't give.
        require(sizes.isNotEmpty()) { "Camera offers no YUV output" }
        return sizes.lastOrNull { it.width * it.height <= MAX_FACE_DETECTION_AREA } ?: sizes.first()
    }

    /**
     * The largest recorder size the camera offers that is no bigger than 1280 x 720 in area; the
     * smallest offered when none is that small.
     */
    fun getVideoSize(): Size {
        val sizes = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(MediaRecorder::class.java)
            ?.sortedWith(AreaComparator())
            .orEmpty()
        require(sizes.isNotEmpty()) { "Camera offers no recorder output" }
        // Only area is capped, not each side. A 960 x 960 size (921,600) still counts as within
        // 1280 x 720.
        return sizes.lastOrNull { it.width * it.height <= MAX_VIDEO_AREA } ?: sizes.first()
    }

    private companion object {
        /**
         * The caps in pixels are 307,200 for face detection and 921,600 for video.
         */
        const val MAX_FACE_DETECTION_AREA = 640 * 480
        const val MAX_VIDEO_AREA = 1280 * 720
    }
}
