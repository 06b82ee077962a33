package com.ixsafen.android.sdk.capture.ui.camera

/**
 * A camera frame or picture with what document detection needs: its size, the size of the view
 * it was captured for, the overlay's outer (kept) and inner (shown) rectangles in frame pixels,
 * and the screen's rotation.
 */
internal class DocumentDetectionFrame(
    val imageData: ByteArray,
    val frameWidth: Int,
    val frameHeight: Int,
    val captureWidth: Int,
    val captureHeight: Int,
    val outerFrame: Frame? = null,
    val innerFrame: Frame? = null,
    val screenRotation: Int
)
