package appearance

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import app.display.DensityUtils
import app.ui.PulseColors
import com.gardafen.members.sdk.data.Layout2

/**
 * Draws the box of a container view from its layout: a rounded background with a shadow below it
 * (for an elevation), and a border over the content.
 */
class ShadowRenderer(private val view: View) {
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val box = RectF()

    private var cornerRadiusPx = 0f
    private var elevationPx = 0f
    private var backgroundColor = Color.TRANSPARENT
    private var colorAnimator: ValueAnimator? = null

    /**
     * Takes the corner radius, elevation, background and border of [layout]; with [animate], the
     * background moves to its new colour over a short time.
     */
    fun applyLayout(layout: Layout2, animate: Boolean) {
        cornerRadiusPx = layout.cornerRadius?.let { DensityUtils.dpToPx(it) } ?: 0f
        elevationPx = layout.elevation?.let { DensityUtils.dpToPx(it) } ?: 0f
        val borderThickness = layout.borderThickness?.let { DensityUtils.dpToPx(it) } ?: 0f
        borderPaint.strokeWidth = borderThickness
        // Without a thickness the border is transparent, which drawForeground skips.
        borderPaint.color = if (borderThickness > 0f) layout.borderColor ?: Color.TRANSPARENT else Color.TRANSPARENT
        val newColor = layout.backgroundColor?.let { PulseColors.resolveColor(view.context, it) } ?: Color.TRANSPARENT
        // The running animation is stopped first, so two animators never write backgroundColor at
        // once.
        colorAnimator?.cancel()
        if (animate && newColor != backgroundColor) {
            // Starts from the current colour, which may be the midpoint of a cancelled animation.
            colorAnimator = ValueAnimator.ofObject(ArgbEvaluator(), backgroundColor, newColor).apply {
                duration = COLOR_CHANGE_MS
                addUpdateListener {
                    backgroundColor = it.animatedValue as Int
                    view.invalidate()
                }
                start()
            }
        } else {
            backgroundColor = newColor
        }
        // The elevation may have changed, and with it the bottom inset of the box.
        onSizeChanged()
        view.invalidate()
    }

    /** Whether a shadow is drawn below the box. */
    fun hasShadow(): Boolean = elevationPx > 0f

    /** The height, at the bottom of the view, that the shadow takes below the box. */
    fun bottomInset(): Float = if (hasShadow()) elevationPx else 0f

    /** The corner radius of the box, in pixels. */
    fun cornerRadius(): Float = cornerRadiusPx

    /** Fits the box to the view's new size. */
    fun onSizeChanged() {
        // The box leaves room for the shadow, e.g. a 200 px high view with 8 px elevation gets a
        // 192 px box.
        box.set(0f, 0f, view.width.toFloat(), view.height.toFloat() - bottomInset())
    }

    /** Draws the shadow and the background, under the view's content. */
    fun drawBackground(canvas: Canvas) {
        // Nothing to draw before the view has a size.
        if (box.isEmpty) return
        if (hasShadow()) {
            // Blur radius equals the elevation and the shadow is offset down by half of it, e.g. 8
            // px blur, 4 px down.
            backgroundPaint.setShadowLayer(elevationPx, 0f, elevationPx / 2f, SHADOW_COLOR)
        } else {
            backgroundPaint.clearShadowLayer()
        }
        // A box without its own colour still casts its shadow from an opaque white fill.
        backgroundPaint.color = if (Color.alpha(backgroundColor) == 0 && hasShadow()) Color.WHITE else backgroundColor
        canvas.drawRoundRect(box, cornerRadiusPx, cornerRadiusPx, backgroundPaint)
    }

    /** Draws the border, over the view's content. */
    fun drawForeground(canvas: Canvas) {
        if (box.isEmpty || borderPaint.strokeWidth <= 0f || Color.alpha(borderPaint.color) == 0) return
        // The stroke is centred on its path, so the path is moved in by half of it to stay inside.
        val inset = borderPaint.strokeWidth / 2f
        val bordered = RectF(box.left + inset, box.top + inset, box.right - inset, box.bottom - inset)
        canvas.drawRoundRect(bordered, cornerRadiusPx, cornerRadiusPx, borderPaint)
    }

    private companion object {
        /** How long the background takes to move to a new colour, in ms. */
        const val COLOR_CHANGE_MS = 200L

        /** The colour of the shadow: black at a quarter of full opacity. */
        const val SHADOW_COLOR = 0x40000000
    }
}
