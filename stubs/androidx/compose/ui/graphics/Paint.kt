// Stands in for Jetpack Compose's Paint (androidx.compose.ui.graphics), which can't load in this build.
package androidx.compose.ui.graphics

import kotlin.math.roundToInt

/**
 * How something is drawn: its alpha and color filter, carried by the Android [nativePaint].
 */
class Paint {
    /** The Android paint that drawing onto an Android canvas uses. */
    val nativePaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)

    /** Sets the opacity, from 0 (transparent) to 1 (opaque). */
    fun setAlpha(alpha: Float) {
        nativePaint.alpha = (alpha.coerceIn(0f, 1f) * 255f).roundToInt()
    }

    /** Sets the color filter, or none for null. */
    fun setColorFilter(colorFilter: ColorFilter?) {
        nativePaint.colorFilter = colorFilter?.nativeColorFilter
    }
}
