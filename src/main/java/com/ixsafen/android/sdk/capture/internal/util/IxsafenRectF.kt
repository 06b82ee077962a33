package com.ixsafen.android.sdk.capture.internal.util

import android.graphics.RectF

/**
 * A rectangle in float pixels that, unlike RectF, compares by value and needs no Android class
 * to hold.
 */
internal data class IxsafenRectF(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    companion object {
        /**
         * The function is declared inside the companion, so callers must import it from there.
         */
        fun RectF.toIxsafenRectF() = IxsafenRectF(left, top, right, bottom)
    }
}
