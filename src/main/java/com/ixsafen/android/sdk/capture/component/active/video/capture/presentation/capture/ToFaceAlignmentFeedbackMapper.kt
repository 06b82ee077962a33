/*
 * Turns the alignment the view model judged into the string resource of its positioning hint; the
 * when covers every FaceAlignment value, so a new value won't compile until it gets a hint.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.capture

import androidx.annotation.StringRes
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.viewmodel.FaceAlignment

/**
 * What the capture screen tells the member about where the face is.
 */
internal class ToFaceAlignmentFeedbackMapper {

    @StringRes
    fun map(alignment: FaceAlignment): Int = when (alignment) {
        FaceAlignment.NO_FACE -> R.string.ixsafen_avc_feedback_no_face
        FaceAlignment.OFF_CENTER -> R.string.ixsafen_avc_feedback_center_face
        FaceAlignment.TOO_FAR -> R.string.ixsafen_avc_feedback_move_closer
        FaceAlignment.TOO_CLOSE -> R.string.ixsafen_avc_feedback_move_back
        // Holding still fits the alignment timer, which needs the face aligned for its whole
        // delay.
        FaceAlignment.ALIGNED -> R.string.ixsafen_avc_feedback_hold_still
    }
}
