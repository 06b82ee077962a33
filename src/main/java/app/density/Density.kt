package app.density

import app.geometry.Size
import app.math.MathUtils

interface Density {

    val fontScale: Float
    val density: Float

    /**
     * Convert a [Dp] value into a pixel value, the density's [fontScale] is *not*
     * considered here
     *
     * @param dp [Dp] value to be converted to pixel
     * @return value in pixel that corresponds the given [dp] value for the given density
     *
     **/
    fun toPx(dp: Float): Float = density * dp

    /**
     * Convert this [Dp] value into a pixel value; the [fontScale] is *not* considered.
     */
    fun Dp.toPx(): Float = toPx(value)

    /**
     * Convert pixel value to [Dp].
     *
     * @param px the value in pixel to be converted
     *
     * @return the [Dp] value that corresponds to the given [px] for the given
     * density
     */
    fun toDp(px: Int): Dp = Dp(px / density)

    /**
     * Convert a [Dp] value to Int px, rounding if necessary.
     *
     * @param px the dp value to be converted
     *
     * @return the pixel value (rounded if necessary) that corresponds to the given [px] for the
     * given density, or [Int.MAX_VALUE] when it is infinite
     */
    fun roundToPx(px: Float): Int {
        val pixels = toPx(px)
        // Infinite pixels map to Int.MAX_VALUE instead of going through rounding, so a Dp of
        // Float.POSITIVE_INFINITY yields a usable int bound.
        return if (pixels.isInfinite()) Int.MAX_VALUE else MathUtils.roundToInt(pixels)
    }

    /**
     * Convert a [DpSize] into a pixel [Size]; an unspecified size stays unspecified.
     */
    fun toPxSize(size: DpSize): Size =
        if (size == DpSize.Unspecified) {
            Size.Unspecified
        } else {
            // Only width and height are scaled by density; fontScale plays no part, so a 10x20 dp
            // size at density 2 becomes 20x40 px.
            Size(toPx(size.width.value), toPx(size.height.value))
        }

    /**
     * Convert an Sp [TextUnit] into a pixel value; other unit types are rejected.
     *
     * @return the pixel value that corresponds to this sp value
     */
    fun TextUnit.toPx(): Float {
        // Throws IllegalStateException for any non-Sp unit rather than guessing a conversion.
        check(type == TextUnitType.Sp) { "Only Sp can convert to Px" }

        // Both scales apply: 12sp at fontScale 1.5 and density 2 gives 36 px.
        return value * fontScale * density
    }
}
