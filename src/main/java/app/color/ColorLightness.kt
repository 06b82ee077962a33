@file:JvmName("ColorLightness")

package app.color

import androidx.core.graphics.ColorUtils

fun adjustLightness(
    color: Int,
    lightnessFactor: Float = 0.5f,
): Int {
    // Convert to HSL
    val hsl = FloatArray(3)
    ColorUtils.colorToHSL(color, hsl)

    val hslL = hsl[2]

    // Adjust lightness
    // If it's light (L > 0.5), make it darker; if dark, make it lighter
    if (hslL > 0.5f) {
        // Light colours are scaled down, so with the default factory an L of 0.8 becomes 0.4.
        hsl[2] *= lightnessFactor          // make darker
    } else if (hslL > 0.25f) {
        hsl[2] += 0.35f                    // make lighter
    } else {
        // Lightness here is at most 0.25, so adding 0.65 keeps the result at or below 0.9.
        hsl[2] += 0.65f
    }

    return ColorUtils.HSLToColor(hsl)
}

fun adjustLightnessHalf(color: Int): Int {
    return adjustLightness(color)
}
