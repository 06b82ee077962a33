package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.viewmodel

/**
 * How a face sits in the oval.
 */
internal enum class FaceAlignment {
    /**
     * Each value has its own feedback string. Only ALIGNED runs the alignment timer.
     */
    NO_FACE,
    OFF_CENTER,
    TOO_FAR,
    TOO_CLOSE,
    ALIGNED
}
