package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.util

import android.graphics.Rect
import android.graphics.RectF
import android.util.Size

/**
 * A size that knows its long and short sides, whichever way round it was given.
 */
internal class SmartSize(width: Int, height: Int) {
    /**
     * Width and height in either order give the same sides, so 1080 x 1920 and 1920 x 1080 both
     * give long 1920 and short 1080.
     */
    val long = maxOf(width, height)
    val short = minOf(width, height)

    constructor(rect: Rect) : this(rect.width(), rect.height())

    /**
     * Upright: the short side across.
     */
    val portrait: Size get() = Size(short, long)
}

/**
 * The size as a rect at the origin.
 */
internal fun Size.toRectF() = RectF(0f, 0f, width.toFloat(), height.toFloat())
