package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.util

import android.hardware.camera2.CameraCharacteristics
import android.view.Display
import android.view.Surface

/**
 * Rotation between the camera sensor and the screen.
 */
internal class CameraRotationUtil(
    private val cameraCharacteristics: CameraCharacteristics,
    private val display: Display
) {

    /**
     * Degrees to turn a sensor frame clockwise to see it upright on the screen: the sensor's
     * orientation less the screen's rotation, or plus it for a front camera, which mirrors. A
     * back camera at 90 on a screen turned 90 gives 0; a front camera at 270 on an upright
     * screen gives 270.
     */
    fun getRelativeRotation(): Int {
        // A camera that reports no sensor orientation is taken as 0 degrees.
        val sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        // A rotation value other than the three below counts as upright, 0 degrees.
        val displayDegrees = when (display.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        val front = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
        // The back camera adds 360 before the modulo because the difference can be negative. A
        // sensor at 0 on a screen at 270 gives -270, then 90.
        return if (front) {
            (sensorOrientation + displayDegrees) % 360
        } else {
            (sensorOrientation - displayDegrees + 360) % 360
        }
    }
}
