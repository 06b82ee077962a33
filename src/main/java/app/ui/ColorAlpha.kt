/*
 * Replaces a color's alpha with a 0 to 1 fraction scaled to 0 to 255.
 */
package app.ui

import androidx.core.graphics.ColorUtils

fun Int.colorWithAlpha(alpha: Float): Int {
    return ColorUtils.setAlphaComponent(this, (alpha * 255.0f).toInt())
}
