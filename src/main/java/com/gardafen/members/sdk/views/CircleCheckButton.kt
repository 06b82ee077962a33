/*
 * Draws a round variant of CheckMarkButton: background and border are circles with the border
 * rectangle's width, and the check is a filled dot instead of a path. While the parent's check
 * animation runs, the dot's radius follows an overshoot curve and its alpha fades as in the base
 * class. Colours come from the ColorManager's active, background and border roles where available,
 * with fixed fallbacks otherwise.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.animation.OvershootInterpolator
import colors.ColorManager
import com.gardafen.members.sdk.data.Layout2 as LayoutData
import app.display.DensityUtils
import palette.ColorRole

@SuppressLint("ViewConstructor")
class CircleCheckButton(context: Context, colorManager: ColorManager, layout: LayoutData?) :
    CheckMarkButton(context, colorManager, layout) {
    /**
     * The dot's radius, recomputed on every animation step from size and the interpolated
     * progress.
     */
    private var checkRadius = 0f
    private var overshootInterpolator: OvershootInterpolator? = OvershootInterpolator()

    override fun defaultCornerRadius(): Float {
        return DensityUtils.dpToPx(4f)
    }

    override fun defaultBorderThickness(): Float {
        return DensityUtils.dpToPx(1f)
    }

    override fun defaultSize(): Float {
        return DensityUtils.dpToPx(24f)
    }

    override fun drawBackground(canvas: Canvas) {
        // The diameter is border.width(), which is size minus the stroke width, so the circle
        // stays inside the view.
        canvas.drawCircle(
            border.centerX(),
            border.centerY(),
            border.width() / 2,
            backgroundPaint
        )
    }

    override fun drawBorder(canvas: Canvas) {
        canvas.drawCircle(
            border.centerX(),
            border.centerY(),
            border.width() / 2,
            borderPaint
        )
    }

    override fun drawCheck(canvas: Canvas) {
        canvas.drawCircle(
            border.centerX(),
            border.centerY(),
            checkRadius,
            checkPaint
        )
    }

    override fun createCheckPath() {
        // A size of 48 px gives a radius of 48 * 0.255 = 12.24 px.
        checkRadius = size.toFloat() * CHECK_RADIUS_FACTOR
    }

    /**
     * Only the checked, enabled, unfocused case and the final branch read the ColorManager; the
     * disabled and focused-unchecked cases use fixed colours. A focused, checked, enabled button
     * matches none of the first four tests and ends in the final branch.
     */
    override fun updateColors() {
        if (!this.isFocused && this.isChecked && this.isEnabled) {
            val active = resolveColor(ColorRole.ACTIVE) ?: -16752388
            setColors(
                resolveColor(ColorRole.BACKGROUND) ?: Color.WHITE,
                active,
                active
            )
        } else if (!this.isFocused && !this.isChecked && !this.isEnabled) {
            setColors(-1709848, -5131341, -1709848)
        } else if (!this.isFocused && this.isChecked && !this.isEnabled) {
            setColors(-1709848, -5131341, -5131341)
        } else if (this.isFocused && !this.isChecked && this.isEnabled) {
            setColors(Color.WHITE, -16752388, Color.WHITE)
        } else {
            val border = resolveColor(ColorRole.BORDER) ?: -5131341
            val bg = resolveColor(ColorRole.BACKGROUND) ?: Color.WHITE
            // A checked button fills the dot with the border colour, and an unchecked one fills it
            // with the background colour, so it blends in.
            setColors(bg, border, if (this.isChecked) border else bg)
        }
        invalidate()
    }

    override fun configureCheckPaint() {
        // A FILL style draws the check as a solid disc instead of a ring.
        checkPaint.style = Paint.Style.FILL
    }

    override fun setAnimationProgress(animationProgress: Float, animationPercentage: Float) {
        if (overshootInterpolator != null) {
            // The overshoot curve is 0 at the start and 1 at the end, but it passes 1 shortly
            // before settling. The dot therefore briefly grows beyond 0.255 * size when checked,
            // and reverses along the same curve when unchecked.
            checkRadius = CHECK_RADIUS_FACTOR * size * overshootInterpolator!!
                .getInterpolation(animationPercentage)
        }
        super.setAnimationProgress(animationProgress, animationPercentage)
    }

    companion object {
        private const val CHECK_RADIUS_FACTOR = 0.255f
    }
}
