package com.ixsafen.android.sdk.capture.ui.camera

/**
 * A rectangle of a camera frame or picture, in its pixels: size and top-left corner.
 */
internal data class Frame(
    val width: Int,
    val height: Int,
    val left: Int,
    val top: Int
)
