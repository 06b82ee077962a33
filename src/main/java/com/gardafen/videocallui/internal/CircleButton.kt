/*
 * Draws a filled circle behind the button's icon. onDraw picks the fill colour and applyIconColor
 * picks the icon tint, both from the current pressed state. drawableStateChanged refreshes both on
 * each state change, and each setter stores its colour and then redraws or retints. All four
 * colours start at 0, which is transparent, so until they are set neither the circle nor the
 * SRC_IN-tinted icon can be seen.
 */
package com.gardafen.videocallui.internal

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

/**
 * A round button of the call controls: a filled circle with a tinted icon, each with its own colour
 * while pressed.
 */
internal class CircleButton(context: Context, attrs: AttributeSet?) : AppCompatImageButton(context, attrs) {

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var buttonColor = 0
    private var buttonColorPressed = 0
    private var iconColor = 0
    private var iconColorPressed = 0

    init {
        // Without removing the default background, it would be drawn as well as the circle from
        // onDraw.
        background = null
        scaleType = ScaleType.CENTER_INSIDE
    }

    fun setButtonColor(color: Int) {
        buttonColor = color
        invalidate()
    }

    fun setButtonColorPressed(color: Int) {
        buttonColorPressed = color
        invalidate()
    }

    fun setIconColor(color: Int) {
        iconColor = color
        applyIconColor()
    }

    fun setIconColorPressed(color: Int) {
        iconColorPressed = color
        applyIconColor()
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        applyIconColor()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        circlePaint.color = if (isPressed) buttonColorPressed else buttonColor
        // Half the shorter side, so the circle fits a button that is not square: a 48 by 40 button
        // gets radius 20, centred at (24, 20).
        val radius = minOf(width, height) / 2f
        canvas.drawCircle(width / 2f, height / 2f, radius, circlePaint)
        // Called after the circle is drawn, so the icon appears on top of it.
        super.onDraw(canvas)
    }

    private fun applyIconColor() {
        setColorFilter(if (isPressed) iconColorPressed else iconColor, PorterDuff.Mode.SRC_IN)
    }
}
