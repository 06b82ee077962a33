/*
 * Draws a horizontal row of equal-width rounded bars, one per step. Bars whose index is at or
 * below the current step index use the foreground paint, and the rest use the background paint.
 * Callers set the colors with setColors and the step counts with setProgress, which stores them
 * and invalidates the view so that onDraw repaints. onDraw places each bar at the canvas origin
 * and then shifts the canvas right by one bar width plus the spacing.
 */
package com.ixsafen.android.sdk.capture.ui.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt

class FlowProgressIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var lineSpacing: Int = 6
    private var lineHeight: Int = 2

    private val foregroundPaint by lazy {
        Paint().apply {
            isAntiAlias = true
        }
    }

    private val backgroundPaint by lazy {
        Paint().apply {
            isAntiAlias = true
        }
    }

    private var totalStepsCount: Int = 0
    private var currentStepIndex = 0

    /**
     * Uses the system-wide display density rather than this view's context resources.
     */
    private fun dp2px(dp: Int): Float {
        return dp * Resources.getSystem().displayMetrics.density
    }

    /**
     * The default index of -1 highlights no bar, because no loop index is less than or equal to
     * -1.
     */
    fun setProgress(
        totalStepsCount: Int,
        currentStepIndex: Int = -1
    ) {
        this.totalStepsCount = totalStepsCount
        this.currentStepIndex = currentStepIndex
        invalidate()
    }

    /**
     * Example: width 300px, no padding, density 2 and 3 steps gives a spacing of 12px, so each bar
     * is (300 - 2 * 12) / 3 = 92px wide.
     */
    override fun onDraw(canvas: Canvas) {
        // Width of the horizontal progress line, before applying the canvas translation
        val lineWidth = ((width - paddingLeft - paddingRight) - (dp2px(lineSpacing) * (totalStepsCount - 1))) / totalStepsCount

        // The height of the horizontal progress line
        val lineHeight = dp2px(lineHeight)
        // The corner radius needed to obtain a rounded rectangle
        val cornerRadius = lineHeight / 2

        canvas.translate(paddingStart.toFloat(), paddingTop.toFloat())

        // With zero steps the range is empty, so nothing is drawn.
        for (index in IntRange(0, totalStepsCount - 1)) {
            val rectPaint =
                if (index <= currentStepIndex) foregroundPaint
                else backgroundPaint

            canvas.drawRoundRect(
                /* left = */ 0f,
                /* top = */ 0f,
                /* right = */ lineWidth,
                /* bottom = */ lineHeight,
                /* rx = */ cornerRadius,
                /* ry = */ cornerRadius,
                /* paint = */ rectPaint
            )
            // The translations add up, so the next bar starts one bar width plus the spacing to
            // the right of the previous one.
            canvas.translate(dp2px(lineSpacing) + lineWidth, 0f)
        }
    }

    fun setColors(
        @ColorInt backgroundColor: Int,
        @ColorInt foregroundColor: Int
    ) {
        backgroundPaint.color = backgroundColor
        foregroundPaint.color = foregroundColor
    }
}
