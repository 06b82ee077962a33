// Stands in for Jetpack Compose's DrawScope (androidx.compose.ui.graphics.drawscope), which can't load in this build.
package androidx.compose.ui.graphics.drawscope

import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.LayoutDirection

/**
 * The area that a painter draws into, with the commands that draw there.
 */
interface DrawScope {
    /** The size of the area, packed as androidx.compose.ui.geometry.Size reads it. */
    val size: Long

    /** The direction in which the content runs. */
    val layoutDirection: LayoutDirection

    /** The canvas and the transform of this area. */
    val drawContext: DrawContext

    /**
     * Draws the part of [image] at [srcOffset] of [srcSize] (packed IntOffset and IntSize), scaled
     * to [dstSize] at the top left, with [alpha], [colorFilter] and [filterQuality].
     */
    fun drawImage(
        image: ImageBitmap,
        srcOffset: Long,
        srcSize: Long,
        dstSize: Long,
        alpha: Float,
        colorFilter: ColorFilter?,
        filterQuality: Int
    )
}
