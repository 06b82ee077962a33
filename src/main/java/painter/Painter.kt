package painter

import f1.f_2
import f1.l_2
import f1.m_2
import g1.b0_2
import g1.i_2
import g1.o0_2
import i1.e_2
import app.density.o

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
                    this.paint?.a(alpha)
                    useLayer = false
                } else {
                    val p = ensurePaint()
                    p.a(alpha)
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
    private fun applyColorFilter(colorFilter: b0_2?) {
        if (this.colorFilter != colorFilter) {
            if (!onApplyColorFilter(colorFilter)) {
                if (colorFilter == null) {
                    this.paint?.u(null)
                    useLayer = false
                } else {
                    val p = ensurePaint()
                    p.u(colorFilter)
                    useLayer = true
                }
            }
            this.colorFilter = colorFilter
        }
    }

    private var colorFilter: b0_2? = null
    protected abstract fun onApplyColorFilter(colorFilter: b0_2?): Boolean

    private fun applyLayoutDirection(layoutDirection: o) {
        if (this.layoutDirection != layoutDirection) {
            onLayoutDirectionChanged(layoutDirection)
            this.layoutDirection = layoutDirection
        }
    }

    private var layoutDirection = o.Ltr

    /**
     * Callback invoked when the layout direction of the painter is changed.
     *
     * Subclasses should override this method if necessary.
     *
     * @param layoutDirection the new layout direction.
     * @return `true` if the direction is handled, `false otherwise`
     */
    protected open fun onLayoutDirectionChanged(layoutDirection: o): Boolean {
        return false
    }

    /**
     * The paint used for the layer when drawing through one, carrying the
     * [alpha][applyAlpha] value and the color filter.
     */
    private var paint: o0_2? = null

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
    private fun ensurePaint(): o0_2 {
        var paint = this.paint
        if (paint == null) {
            paint = i_2.a()
            this.paint = paint
        }
        return paint
    }

    private val drawBlock: e_2.() -> Unit = {
        onDraw(this)
    }

    fun doDraw(
        scope: e_2,
        size: Long,
        alpha: Float,
        colorFilter: b0_2?
    ) {
        applyAlpha(alpha)
        applyColorFilter(colorFilter)
        // Notifies the subclass only when the direction differs from the last one seen, starting
        // from Ltr.
        applyLayoutDirection(scope.layoutDirection)
        // The translation is the scope size minus the requested size, and it is undone with the
        // negated values after drawing.
        val translateX = l_2.i(scope.k()) - l_2.i(size)
        val translateY = l_2.g(scope.k()) - l_2.g(size)
        scope.P().l().e(
            0f,
            0f,
            translateX,
            translateY)
        // Zero alpha, or a zero width or height, skips drawing, but the translation is still
        // applied and reverted.
        if (alpha > 0.0f && l_2.i(size) > 0.0f && l_2.g(size) > 0.0f) {
            if (useLayer) {
                val bounds = f1.i_2.a(
                    f_2.b.c(),
                    m_2.a(l_2.i(size), l_2.g(size)))
                val canvas = scope.P().n()
                val paint = ensurePaint()
                // The finally block closes the layer even if onDraw throws, which keeps the canvas
                // save and restore calls balanced.
                try {
                    canvas.k(bounds, paint)
                    onDraw(scope)
                } finally {
                    canvas.a()
                }
            } else {
                onDraw(scope)
            }
        }
        scope.P().l().e(-0.0f, -0.0f, -translateX, -translateY)

    }

    /**
     * Draws the content of this painter into the provided [e_2].
     *
     * @param scope Receiver scope for the draw commands to be invoked
     */
    protected abstract fun onDraw(scope: e_2)
}
