/*
 * Draws a row of five pulsing dots as a decorative form element that holds no value. The
 * constructor sizes the view from the field layout, chooses the decoration type, starts an endless
 * ValueAnimator and sets the paint colour. Each animator frame stores a new phase angle and
 * invalidates, and onDraw turns that angle into a size and alpha for each dot.
 */
package com.gardafen.members.sdk.views

import kotlin.math.roundToInt
import app.ui.form.SizeUnit
import app.ui.form.Size2
import android.content.res.Resources
import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import app.display.DensityUtils
import app.ui.FieldDecorationHelper
import app.ui.FormElement
import app.ui.PulseColors
import app.ui.form.FormScreenBuilder
import com.gardafen.members.sdk.data.FormField
import kotlin.math.PI

@SuppressLint("ViewConstructor")
class AnimatedDotsView(context: Context, private val field: FormField) : View(context), FormElement {

    /**
     * Maps the decoration type string of a field to a drawing mode; ANIMATED_DOTS is the only
     * mode.
     */
    enum class DecorationType(private val value: String) {
        ANIMATED_DOTS("animatedDots");

        fun getValue() = value
    }

    override fun getBottomMargin(): Int = 0


    override fun getField(): FormField = field

    override fun getFieldValue(): Any? = null
    override fun setFieldValue(value: Any?) {}

    /**
     * Gap between dots is 9/16 of the dot size; for a 16 px dot this is 16 / 2 * 1.125 = 9 px.
     */
    private val spacing: Float
        get() = dotSize / 2f * 1.125f
    val decorationType: DecorationType
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var dotSize: Int = 0
    private var angle: Float = 0f
    private lateinit var animator: Animator

    companion object Factory {
        /** The field type of these views. */
        val TYPE: String = DecorationType.ANIMATED_DOTS.getValue()

        /**
         * Adds the view to root and then applies the field margins; returns whatever
         * addFieldToGroup returned.
         */
        fun create(context: Context, root: ViewGroup, field: FormField, viewId: Int) =
                AnimatedDotsView(context, field).run {
                    val added = FormScreenBuilder.helper.addFieldToGroup(context, root, viewId, this, field)
                    FormScreenBuilder.helper.applyFieldMargins(context, field)
                    added
                }
    }

    init {
        applyLayoutSize()
        // Uses the enum entry whose string equals the field's decoration type, and ANIMATED_DOTS
        // when none matches.
        decorationType = (DecorationType.values().firstOrNull {
            FieldDecorationHelper.getDecorationType(field) == it.getValue()
        }) ?: DecorationType.ANIMATED_DOTS
        when (decorationType) {
            DecorationType.ANIMATED_DOTS -> startAnimation()
        }
        paint.color = field.color.takeIf { it.isNotBlank() }
                ?.let { PulseColors.resolveColor(context, it) }
                ?: Color.WHITE
        field.view = this
    }

    private fun applyLayoutSize() {
        val layout = field.layout
        // Width falls back to MATCH_PARENT and height to 16 dp; a pixel height also sets the dot size,
        // otherwise the dot size is 16 dp.
        val width = layout?.width?.let { DimensionConverter.toPixels(it) } ?: ViewGroup.LayoutParams.MATCH_PARENT
        val height = layout?.height?.let { DimensionConverter.toPixels(it) } ?: DensityUtils.intDpToPx(16)
        // MATCH_PARENT, WRAP_CONTENT and a zero height are not positive, so they also give a 16 dp
        // dot.
        dotSize = height.takeIf { it > 0 } ?: DensityUtils.intDpToPx(16)
        setLayoutParams(ViewGroup.LayoutParams(width, height))
    }

    private fun drawDots(canvas: Canvas) {
        val radius = dotSize / 2f
        val dotCount = 5
        // Example: dotSize 16 gives radius 8 and spacing 9, so dotsWidth = 8 * 5 + 9 * 4 = 76 and
        // the row starts 38 px left of the centre.
        val dotsWidth = radius * dotCount + spacing * (dotCount - 1)
        val startX = width / 2 - dotsWidth / 2

        for (i in 0 until dotCount) {
            val x = startX + radius + i * (radius + spacing)
            val y = radius
            // Each dot's phase is offset by 2π/5, so the five dots sit at evenly spaced points of
            // one sine cycle.
            val value = Math.sin(angle + i * 2 * Math.PI / dotCount)
            // Maps value from -1..1 to an alpha of 100..255, so no dot fades out completely.
            val alpha = 155 * ((value + 1) / 2.0) + 100
            paint.alpha = alpha.toInt()
            // The circle radius runs from radius/2 at value -1 to the full radius at value 1.
            val size = (radius * (1 + (value + 1) / 2f) / 2f).toFloat()

            canvas.drawCircle(x, y, size, paint)
        }
    }

    private fun startAnimation() {
        // The angle falls from 3π to π each second; that span is one full sine cycle, so each
        // restart is seamless and the brightest dot moves toward higher indexes.
        val width = 3 * PI.toFloat()
        val animator = ValueAnimator.ofFloat(width, PI.toFloat())
        animator.apply {
            duration = 1000
            repeatMode = ValueAnimator.RESTART
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                angle = animatedValue as Float
                invalidate()
            }
            start()
        }

        this.animator = animator
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        when (decorationType) {
            DecorationType.ANIMATED_DOTS -> drawDots(canvas)
        }
    }

    /**
     * Cancels the animator for INVISIBLE or GONE and restarts it for VISIBLE if it is not already
     * started.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility == View.VISIBLE) {
            if (!animator.isStarted) {
                animator.start()
            }
        } else {
            if (animator.isRunning) {
                animator.cancel()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (visibility == View.VISIBLE && !animator.isStarted) {
            animator.start()
        }
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun reset() {}

    override fun validate() {
        // Expecting: do nothing.
    }
}

/** Field layout sizes as view sizes. */
private object DimensionConverter {
    /** dp to pixels; a parent size fills the parent, a content size wraps, a percentage of the screen width. */
    fun toPixels(size: Size2): Int = when (size.unit) {
        SizeUnit.DP -> DensityUtils.intDpToPx(size.value.roundToInt())
        SizeUnit.PARENT -> ViewGroup.LayoutParams.MATCH_PARENT
        SizeUnit.CONTENT -> ViewGroup.LayoutParams.WRAP_CONTENT
        // Even a height uses the screen width here: 50 on a 1080 px wide screen gives 540 px.
        SizeUnit.PERCENT -> (Resources.getSystem().displayMetrics.widthPixels * size.value / 100f).roundToInt()
    }
}
