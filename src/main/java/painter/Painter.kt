package painter

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.LayoutDirection

@Suppress("NAME_SHADOWING")
abstract class Painter {
    abstract val intrinsicSize: Long

    /**
     * Does nothing when the alpha is unchanged, so repeated draws with the same value never touch
     * the paint or the layer flag.
     */
    private fun applyAlpha(alpha: Float) {
        if (this.alpha != alpha) {
            if (!onApplyAlpha(alpha)) {
                // An alpha of exactly 1.0f turns the layer off and resets any existing paint; any
                // other value makes the paint and turns the layer on.
                if (alpha == 1.0f) {
                    this.paint?.setAlpha(alpha)
                    useLayer = false
                } else {
                    val p = ensurePaint()
                    p.setAlpha(alpha)
                    useLayer = true
                }
            }
            // Stored even when the subclass handled the alpha, so a later equal value is skipped
            // without calling onApplyAlpha again.
            this.alpha = alpha
        }
    }

    /**
     * Subclasses return true if they apply the programmatic alpha value themselves,
     * otherwise return false. When false is returned for an alpha other than 1.0f,
     * the painter draws its content through a layer with that alpha.
     *
     * @param alpha the alpha value to be applied to the painter in the range from 0 to 1
     */
    protected abstract fun onApplyAlpha(alpha: Float): Boolean
    private var alpha: Float = 1.0f
    /**
     * Same pattern as applyAlpha: a null filter turns the layer off, a non-null one needs the
     * paint and the layer.
     */
    private fun applyColorFilter(colorFilter: ColorFilter?) {
        if (this.colorFilter != colorFilter) {
            if (!onApplyColorFilter(colorFilter)) {
                if (colorFilter == null) {
                    this.paint?.setColorFilter(null)
                    useLayer = false
                } else {
                    val p = ensurePaint()
                    p.setColorFilter(colorFilter)
                    useLayer = true
                }
            }
            this.colorFilter = colorFilter
        }
    }

    private var colorFilter: ColorFilter? = null
    protected abstract fun onApplyColorFilter(colorFilter: ColorFilter?): Boolean

    private fun applyLayoutDirection(layoutDirection: LayoutDirection) {
        if (this.layoutDirection != layoutDirection) {
            onLayoutDirectionChanged(layoutDirection)
            this.layoutDirection = layoutDirection
        }
    }

    private var layoutDirection = LayoutDirection.Ltr

    /**
     * Callback invoked when the layout direction of the painter is changed.
     *
     * Subclasses should override this method if necessary.
     *
     * @param layoutDirection the new layout direction.
     * @return `true` if the direction is handled, `false otherwise`
     */
    protected open fun onLayoutDirectionChanged(layoutDirection: LayoutDirection): Boolean {
        return false
    }

    /**
     * The paint used for the layer when drawing through one, carrying the
     * [alpha][applyAlpha] value and the color filter.
     */
    private var paint: Paint? = null

    /**
     * Indicates whether drawing should go through a layer with [paint].
     *
     * Set by the last alpha or color filter change that the subclass did not apply itself.
     */
    private var useLayer = false

    /**
     * Makes the paint only on first use, so painters that never draw through a layer never
     * allocate one.
     */
    private fun ensurePaint(): Paint {
        var paint = this.paint
        if (paint == null) {
            paint = Paint()
            this.paint = paint
        }
        return paint
    }

    private val drawBlock: DrawScope.() -> Unit = {
        onDraw(this)
    }

    fun doDraw(
        scope: DrawScope,
        size: Long,
        alpha: Float,
        colorFilter: ColorFilter?
    ) {
        applyAlpha(alpha)
        applyColorFilter(colorFilter)
        // Notifies the subclass only when the direction differs from the last one seen, starting
        // from Ltr.
        applyLayoutDirection(scope.layoutDirection)
        // The translation is the scope size minus the requested size, and it is undone with the
        // negated values after drawing.
        val translateX = Size.width(scope.size) - Size.width(size)
        val translateY = Size.height(scope.size) - Size.height(size)
        scope.drawContext.transform.inset(
            0f,
            0f,
            translateX,
            translateY)
        // Zero alpha, or a zero width or height, skips drawing, but the translation is still
        // applied and reverted.
        if (alpha > 0.0f && Size.width(size) > 0.0f && Size.height(size) > 0.0f) {
            if (useLayer) {
                val bounds = androidx.compose.ui.geometry.Rect(
                    Offset.Zero,
                    Size(Size.width(size), Size.height(size)))
                val canvas = scope.drawContext.canvas
                val paint = ensurePaint()
                // The finally block closes the layer even if onDraw throws, which keeps the canvas
                // save and restore calls balanced.
                try {
                    canvas.saveLayer(bounds, paint)
                    onDraw(scope)
                } finally {
                    canvas.restore()
                }
            } else {
                onDraw(scope)
            }
        }
        scope.drawContext.transform.inset(-0.0f, -0.0f, -translateX, -translateY)

    }

    /**
     * Draws the content of this painter into the provided [DrawScope].
     *
     * @param scope Receiver scope for the draw commands to be invoked
     */
    protected abstract fun onDraw(scope: DrawScope)
}
