/*
 * Draws a rectangular region of an ImageBitmap, stretched to the DrawScope's current size. The
 * region is validated once at construction, and its size is reported as the intrinsic size. Alpha
 * and color filter come in through the base Painter's onApply callbacks and go straight to
 * drawImage, so no layer is needed. Equality and hashing cover the image, the region and the
 * filter quality.
 */
package painter

import app.math.MathUtils
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

/**
 * Painter implementation that renders an [ImageBitmap].
 *
 * @param srcOffset The top left offset of the [image] to be rendered, defaults to zero.
 * @param srcSize The size of the image to be rendered, defaults to the size of [image].
 */
class BitmapPainter(
    private val image: ImageBitmap,
    private val srcOffset: Long = IntOffset.Zero,
    private val srcSize: Long = IntSize(image.width, image.height)
) : Painter() {
    private var alpha: Float = 1.0f
    private var colorFilter: ColorFilter? = null
    var filterQuality: Int = FilterQuality.Low
        private set

    private val checkedSize: Long

    init {
        // Throws IllegalArgumentException for an invalid region before any drawing can happen.
        checkedSize =
            requireValidSize(srcOffset, srcSize)
    }

    private fun requireValidSize(srcOffset: Long, srcSize: Long): Long {
        // The offset must be non-negative, and each size dimension must be between 0 and the
        // image's; for a 64x64 image, a size of 80x10 fails the width check.
        require(
                IntOffset.x(srcOffset) >= 0 &&
                IntOffset.y(srcOffset) >= 0 &&
                    IntSize.width(srcSize) >= 0 &&
                    IntSize.height(srcSize) >= 0 &&
                    IntSize.width(srcSize) <= image.width &&
                    IntSize.height(srcSize) <= image.height
        )
        { "Failed requirement." }
        return srcSize
    }

    /**
     * Follows the source region, not the image: a 32x16 region gives 32x16 whatever the draw size
     * is.
     */
    override val intrinsicSize: Long
        get() = IntSize.toSize(checkedSize)

    override fun onDraw(scope: DrawScope) {
        // Need to convert the float draw size to an int size.
        val w = MathUtils.roundToInt(Size.width(scope.size))
        val h = MathUtils.roundToInt(Size.height(scope.size))
        // The source region is scaled into the rounded destination size.
        scope.drawImage(
            image,
            srcOffset,
            srcSize,
            dstSize = IntSize(w, h),
            alpha = alpha,
            colorFilter = colorFilter,
            filterQuality = filterQuality
        )
    }

    override fun onApplyAlpha(alpha: Float): Boolean {
        this.alpha = alpha
        // Returning true tells Painter that the alpha is handled here, so it does not draw through
        // a layer.
        return true
    }

    override fun onApplyColorFilter(colorFilter: ColorFilter?): Boolean {
        this.colorFilter = colorFilter
        return true
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BitmapPainter) return false

        // Alpha and color filter are not compared, so painters that differ only in them are equal.
        if (image != other.image) return false
        if (!IntOffset.equals(srcOffset, other.srcOffset)) return false
        if (!IntSize.equals(srcSize, other.srcSize)) return false
        if (!FilterQuality.equals(filterQuality, other.filterQuality)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = image.hashCode()
        result = 31 * result + IntOffset.hashCode(srcOffset)
        result = 31 * result + IntSize.hashCode(srcSize)
        result = 31 * result + FilterQuality.hashCode(filterQuality)
        return result
    }

    override fun toString(): String {
        return "BitmapPainter(image=$image, srcOffset=${IntOffset.toString(srcOffset)}, " +
                "srcSize=${IntSize.toString(srcSize)}, filterQuality=${FilterQuality.toString(filterQuality)})"
    }
}
