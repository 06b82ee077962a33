package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.viewmodel

import android.graphics.RectF
import kotlin.math.abs

/**
 * How a face (in the preview's pixels) sits in the oval: its centre near the oval's, and its
 * width between 60% and 110% of the oval's.
 */
internal class ToFaceAlignmentMapper {

    fun map(face: RectF, oval: RectF): FaceAlignment {
        // An oval that is not laid out yet has zero width. Returning here avoids dividing by it.
        if (oval.isEmpty) return FaceAlignment.NO_FACE
        val widthShare = face.width() / oval.width()
        // Centring is checked before size, so an off-centre face is OFF_CENTER whatever its width.
        // With a 500 px oval, the centre may stray 100 px, and the face must be 300 to 550 px
        // wide.
        return when {
            abs(face.centerX() - oval.centerX()) > oval.width() * MAX_OFFSET_SHARE ||
                abs(face.centerY() - oval.centerY()) > oval.height() * MAX_OFFSET_SHARE -> FaceAlignment.OFF_CENTER
            widthShare < MIN_WIDTH_SHARE -> FaceAlignment.TOO_FAR
            widthShare > MAX_WIDTH_SHARE -> FaceAlignment.TOO_CLOSE
            else -> FaceAlignment.ALIGNED
        }
    }

    private companion object {
        const val MAX_OFFSET_SHARE = 0.2f
        const val MIN_WIDTH_SHARE = 0.6f
        const val MAX_WIDTH_SHARE = 1.1f
    }
}
