package decoration

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import app.ui.PulseColors
import com.gardafen.members.sdk.data.Layout2

/**
 * Draws a field layout for a view: the background colour with rounded corners and a shadow under
 * it, then the border over the content. Sizes in the layout are in dp. A new layout can fade in:
 * colour, corners and border thickness change over 200 ms.
 */
class LayoutDecorator(private val view: View) {
    private val density = view.resources.displayMetrics.density
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val rect = RectF()

    private var fillColor = Color.TRANSPARENT
    private var radius = 0f
    private var borderWidth = 0f
    private var elevation = 0f
    private var animator: ValueAnimator? = null

    /** Takes the layout's colours and sizes; with animate they change over gradually. */
    fun applyLayout(layout: Layout2, animate: Boolean) {
        val targetColor = layout.backgroundColor?.let { PulseColors.resolveColor(view.context, it) } ?: Color.TRANSPARENT
        // Layout sizes are in dp, and times density they give pixels: 8 dp at density 2.75 is 22
        // px.
        val targetRadius = (layout.cornerRadius ?: 0f) * density
        val targetBorder = (layout.borderThickness ?: 0f) * density
        // Elevation and border colour change at once. Only the fill, the corners and the border
        // width fade.
        elevation = (layout.elevation ?: 0f) * density
        borderPaint.color = layout.borderColor ?: Color.TRANSPARENT
        // Cancelling first keeps an older fade from overwriting the new target.
        animator?.cancel()
        if (!animate) {
            set(targetColor, targetRadius, targetBorder)
            return
        }
        // Starts from what is drawn now, so a fade that was cut short carries on from where it
        // stopped.
        val startColor = fillColor
        val startRadius = radius
        val startBorder = borderWidth
        val evaluator = ArgbEvaluator()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = ANIMATION_MS
            addUpdateListener {
                val f = it.animatedFraction
                set(
                    evaluator.evaluate(f, startColor, targetColor) as Int,
                    startRadius + (targetRadius - startRadius) * f,
                    startBorder + (targetBorder - startBorder) * f
                )
            }
            start()
        }
    }

    private fun set(color: Int, cornerRadius: Float, border: Float) {
        fillColor = color
        radius = cornerRadius
        borderWidth = border
        fillPaint.color = color
        borderPaint.strokeWidth = border
        if (hasShadow()) {
            // The shadow blurs by the elevation and drops by half of it: an elevation of 8 px
            // gives blur 8 and an offset of 4.
            fillPaint.setShadowLayer(elevation, 0f, elevation / 2f, SHADOW_COLOR)
        } else {
            fillPaint.clearShadowLayer()
        }
        onSizeChanged()
        view.invalidate()
    }

    fun hasShadow(): Boolean = elevation > 0f

    /** The room kept under the background for the shadow. */
    fun bottomInset(): Float = if (hasShadow()) elevation else 0f

    fun cornerRadius(): Float = radius

    /** Fits the shape to the view's new size. */
    fun onSizeChanged() {
        val half = borderWidth / 2f
        // Inset by half the border, since the stroke is drawn centred on the edge and would
        // otherwise be cut by the view's bounds. The bottom also leaves room for the shadow.
        rect.set(half, half, view.width - half, view.height - half - bottomInset())
    }

    /** Draws the background and its shadow, under the view's content. */
    fun drawBackground(canvas: Canvas) {
        // A transparent fill is still drawn when there is a shadow, because the shadow comes from
        // the fill paint.
        if (Color.alpha(fillColor) == 0 && !hasShadow()) return
        canvas.drawRoundRect(rect, radius, radius, fillPaint)
    }

    /** Draws the border, over the view's content. */
    fun drawForeground(canvas: Canvas) {
        if (borderWidth <= 0f || Color.alpha(borderPaint.color) == 0) return
        canvas.drawRoundRect(rect, radius, radius, borderPaint)
    }

    private companion object {
        const val ANIMATION_MS = 200L
        /**
         * Black at alpha 0x40, which is about 25% opaque.
         */
        const val SHADOW_COLOR = 0x40000000
    }
}
