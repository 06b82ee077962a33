package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.viewmodel

import android.graphics.RectF
import com.ixsafen.android.sdk.capture.internal.util.IxsafenRectF

/**
 * Moves a face's bounds from the frame's pixels to the preview's: the preview shows the frame
 * scaled to fill it, centred, with what overflows cut off.
 */
internal class ToPreviewCoordinatesTransformer {

    fun transform(frameRect: IxsafenRectF, faceRect: IxsafenRectF, previewWidth: Int, previewHeight: Int): RectF {
        val frameWidth = frameRect.right - frameRect.left
        val frameHeight = frameRect.bottom - frameRect.top
        // The larger scale fills the preview on both axes. A 480 x 640 frame on a 1080 x 1920
        // preview gives max(2.25, 3.0) = 3.0: the frame becomes 1440 x 1920, so dx is 180 and dy
        // is 0.
        val scale = maxOf(previewWidth / frameWidth, previewHeight / frameHeight)
        val dx = (frameWidth * scale - previewWidth) / 2
        val dy = (frameHeight * scale - previewHeight) / 2
        return RectF(
            faceRect.left * scale - dx,
            faceRect.top * scale - dy,
            faceRect.right * scale - dx,
            faceRect.bottom * scale - dy
        )
    }
}
