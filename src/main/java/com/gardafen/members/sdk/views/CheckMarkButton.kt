/*
 * Draws a square, checkbox-like CompoundButton on a canvas: a filled rounded background, a stroked
 * rounded border and a check path whose alpha fades in or out. init fixes the size, border
 * rectangle and paints from optional layout data, falling back to the overridable default methods,
 * then builds the check shape and paint and sets the starting colours. setChecked cancels any
 * running animation and posts a colour update. It then runs a 150 ms ValueAnimator between 0 and
 * 100, and setAnimationProgress turns each value into the check alpha that onDraw uses. Error
 * status only recolours the border and drives isValid, while the open draw and default hooks let
 * subclasses change the shape.
 */
package com.gardafen.members.sdk.views

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.ViewGroup
import android.widget.CompoundButton
import colors.ColorManager
import com.gardafen.members.sdk.data.Layout2 as LayoutData
import app.display.DensityUtils
import app.ui.form.SizeUnit
import kotlin.math.roundToInt
import palette.ColorRole
import app.ui.ErrorDisplayable
import app.ui.ErrorState
import app.ui.PulseColors

/**
 * colorManager may be null, as the secondary constructor passes it. resolveColor then returns
 * null, and callers use their own fixed fallback colours.
 */
@SuppressLint("ViewConstructor")
open class CheckMarkButton constructor(context: Context, protected val colorManager: ColorManager?, layout: LayoutData?) :
    CompoundButton(context), ErrorDisplayable {
    val borderPaint: Paint = Paint()
    val backgroundPaint: Paint = Paint()
    val checkPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tintPaint: Paint
    private val cornerRadius: Float
    private val baseRadius: Float

    val size: Int
    /**
     * Alpha for the check paint, from 0 to 255. It starts at 0, so the check stays invisible until
     * an animation raises it.
     */
    private var alpha = 0
    /**
     * Assigned by createCheckPath during init. A subclass that overrides createCheckPath without
     * assigning it must also override drawCheck, since reading an unassigned lateinit property
     * throws.
     */
    private lateinit var checkMark: Path
    /**
     * Inset by half the stroke width on each side, so the stroked outline stays inside the
     * size-by-size view.
     */
    val border: RectF
    private var animator: ValueAnimator? = null
    private var errorStatus = false
    private val errorMessageHolder = ErrorState()

    constructor(context: Context, layoutData: LayoutData?) : this(context, null, layoutData)

    protected open fun defaultCornerRadius(): Float {
        return DensityUtils.dpToPx(4f)
    }

    protected open fun defaultBorderThickness(): Float {
        return DensityUtils.dpToPx(1f)
    }

    protected open fun defaultSize(): Float {
        return DensityUtils.dpToPx(24f)
    }

    /**
     * Only DP sizes are honoured; other units fall through to the default size. The value is
     * converted from dp to pixels and rounded.
     */
    private fun applyLayoutSizing(layoutData: LayoutData): Int? {
        // A width in dp wins, then a height in dp
        val widthVal = layoutData.width?.takeIf { it.unit == SizeUnit.DP }?.value
        // For example, a width in another unit with a height of 20 dp falls through to the height.
        // When neither is in dp the result is null, and init uses defaultSize.
        if (widthVal != null) {
            return DensityUtils.dpToPx(widthVal.toFloat()).roundToInt()
        }

        val heightVal = layoutData.height?.takeIf { it.unit == SizeUnit.DP }?.value
        if (heightVal != null) {
            return DensityUtils.dpToPx(heightVal.toFloat()).roundToInt()
        }

        return null
    }

    open fun drawBackground(canvas: Canvas) {
        backgroundPaint.style = Paint.Style.FILL
        canvas.drawRoundRect(border, cornerRadius, cornerRadius, backgroundPaint)
    }

    open fun createCheckPath() {
        checkMark = Path()
        // The three points are fixed dp coordinates laid out for the 24 dp default box. They are
        // not scaled when the layout gives a different size.
        checkMark.moveTo(DensityUtils.dpToPx(8.75f), DensityUtils.dpToPx(13.6f))
        checkMark.lineTo(DensityUtils.dpToPx(11.9f), DensityUtils.dpToPx(16.1f))
        checkMark.lineTo(DensityUtils.dpToPx(16.63f), DensityUtils.dpToPx(9.5f))
    }

    override fun onDraw(canvas: Canvas) {
        // Alpha is applied on every draw so the latest animated value takes effect. Drawing in
        // this order puts the check on top of the border and background.
        checkPaint.alpha = alpha
        drawBackground(canvas)
        drawBorder(canvas)
        // The check is drawn whatever the error status; the alpha from the animation controls its
        // visibility.
        drawCheck(canvas)
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        post { updateColors() }
    }

    open fun configureCheckPaint() {
        checkPaint.style = Paint.Style.STROKE
        checkPaint.strokeWidth = DensityUtils.dpToPx(2.75f)
        checkPaint.strokeCap = Paint.Cap.ROUND
        checkPaint.strokeJoin = Paint.Join.ROUND
    }

    protected fun setColors(bgColor: Int, borderColor: Int, checkColor: Int) {
        checkPaint.color = checkColor
        borderPaint.color = borderColor
        backgroundPaint.color = bgColor
    }

    protected open fun updateColors() {
        // Branches test focus, checked and enabled in a fixed order; a focused box that is
        // disabled falls to the last branch.
        if (this.isChecked && this.isEnabled) {
            // This test ignores focus, so a checked, enabled box gets the same colours whether or
            // not it is focused.
            setColors(-16752388, -16752388, Color.WHITE)
        } else if (!this.isFocused && !this.isChecked && !this.isEnabled) {
            setColors(-1052175, -7236717, -1052175)
        } else if (!this.isFocused && this.isChecked && !this.isEnabled) {
            setColors(-5131341, -5131341, Color.WHITE)
        } else if (this.isFocused && !this.isChecked && this.isEnabled) {
            setColors(Color.WHITE, -16752388, Color.WHITE)
        } else if (!this.isFocused && !this.isChecked && this.isEnabled) {
            setColors(Color.WHITE, -7236717, Color.WHITE)
        } else {
            setColors(Color.WHITE, -7236717, Color.WHITE)
        }
        invalidate()
    }

    override fun setChecked(checked: Boolean) {
        super.setChecked(checked)

        val group = parent
        // Only checking notifies a CheckBoxFieldButton parent through register(); unchecking does
        // not.
        if (checked && group is CheckBoxFieldButton) {
            group.register()
        }

        animator?.let {
            // Cancelling the previous animator stops two animators from writing alpha at the same
            // time after rapid toggles.
            if (it.isRunning) {
                it.cancel()
            }
        }

        this.post {
            updateColors()
        }

        // Checking animates 0 to 100 and unchecking animates 100 to 0.
        val animator = ValueAnimator.ofFloat(
            if (isChecked) 0f else 100f,
            if (isChecked) 100f else 0f
        ).apply {
            duration = ANIMATION_DURATION

            addUpdateListener { animation ->
                val fraction = if (checked) animation.animatedFraction else 1 - animation.animatedFraction
                this@CheckMarkButton.setAnimationProgress(animation.animatedValue as Float, fraction)
            }
        }
        animator.start()

        // Kept so that the next setChecked call can cancel this animator.
        this.animator = animator
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        updateColors()
    }

    override fun setErrorStatus(errorStatus: Boolean) {
        this.errorStatus = errorStatus
        // Only the border colour changes. Clearing the error sets a fixed border colour rather
        // than re-running updateColors, so the state colours return on the next updateColors call.
        borderPaint.color = if (errorStatus) -3591910 else -7236717
        invalidate()
    }

    /**
     * Reflects only the last setErrorStatus call, not the checked state.
     */
    override fun isValid(): Boolean = !this.errorStatus

    open fun drawBorder(canvas: Canvas) {
        canvas.drawRoundRect(border, cornerRadius, cornerRadius, borderPaint)
    }

    open fun drawCheck(canvas: Canvas) {
        canvas.drawPath(checkMark, checkPaint)
    }

    protected fun resolveColor(colorRole: ColorRole): Int? {
        // Returns null when there is no manager, when the manager returns null, or when the colour
        // is 0.
        val manager = colorManager ?: return null
        return toColorOrNull(manager.getColorInt(colorRole))
    }

    open fun setAnimationProgress(animationProgress: Float, animationPercentage: Float) {
        // Maps progress 0 to 100 onto alpha 0 to 255: 100 gives 255, and 50 gives 127.5, which
        // rounds to 128. The percentage argument is not used here; subclasses can use it.
        alpha = (animationProgress * 2.55).roundToInt()
        this.invalidate()
    }

    override fun setErrorMessage(errorMessage: String?) {
        // The message is only stored in errorMessageHolder; this view does not draw it.
        errorMessageHolder.setErrorMessage(errorMessage)
    }

    companion object {
        private const val ANIMATION_DURATION = 150L
    }

    init {
        cornerRadius = layout?.cornerRadius ?: defaultCornerRadius()
        baseRadius = cornerRadius
        // Prefers a dp width or height from the layout, rounded to pixels, and otherwise uses the
        // rounded defaultSize.
        size = layout?.let { applyLayoutSizing(it) } ?: defaultSize().roundToInt()
        val borderThickness = layout?.borderThickness ?: defaultBorderThickness()
        val halfStroke = borderThickness / 2
        // Replaces any existing layout params with a square of size by size pixels.
        layoutParams = ViewGroup.LayoutParams(size, size)
        border = RectF(halfStroke, halfStroke, size - halfStroke, size - halfStroke)
        borderPaint.strokeWidth = borderThickness
        borderPaint.style = Paint.Style.STROKE
        borderPaint.isAntiAlias = true
        borderPaint.color = -5131341
        backgroundPaint.color = Color.WHITE
        // These open methods run during construction, before any subclass property initializers.
        // Overrides must therefore not rely on subclass fields having their declared values yet.
        createCheckPath()
        configureCheckPaint()
        tintPaint = Paint()
        val errorColor = PulseColors.getErrorColor(context)
        tintPaint.color = errorColor
        tintPaint.isAntiAlias = true
        // Sets the starting colours from the current flags, which at this point are unchecked,
        // unfocused and enabled unless a superclass changed them.
        updateColors()
    }
}

/** A colour of 0 (transparent black) counts as no colour. */
private fun toColorOrNull(color: Int?): Int? = color?.takeIf { it != 0 }
