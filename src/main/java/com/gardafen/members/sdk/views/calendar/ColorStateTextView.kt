/*
 * Centered text view whose background is an AnimatedStateDrawable with one look per ButtonState,
 * and whose text color follows that drawable's animation. Init builds the drawable, registers a
 * listener and then installs it as the background. Each animation tick then calls
 * updateTextColorToState with the state and progress, and subclasses can override that hook.
 */
package com.gardafen.members.sdk.views.calendar

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.ColorUtils
import app.display.DensityUtils
import app.ui.form.TextStyles
import app.ui.util.applyTypography
import app.ui.AnimatedStateDrawable
import app.ui.AnimatedStateDrawable.ButtonState

open class ColorStateTextView(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    init {
        applyTypography(TextStyles.mediumStyle)
        gravity = Gravity.CENTER

        val backgroundDrawable = createStateDrawable()
        backgroundDrawable.setAnimationUpdateListener(
            object : AnimatedStateDrawable.OnAnimationUpdateListener {
                override fun onAnimationUpdate(state: ButtonState, progress: Float) {
                    updateTextColorToState(state, progress)
                }
            }
        )

        background = backgroundDrawable
    }

    /**
     * Every state copies the default look and changes only the stroke (SELECTED also changes the
     * background), so stroke width and corner radius stay the same across all five states.
     */
    private fun createStateDrawable(): AnimatedStateDrawable {
        val defaultState = with(DensityUtils) {
            AnimatedStateDrawable.ViewState(
                backgroundColor = Color.WHITE,
                strokeColor = -1709848,
                strokeWidth = dpToPx(1f),
                cornerRadius = dpToPx(4f)
            )
        }

        val pressedState = defaultState.copy(strokeColor = -16752388)
        val errorState = defaultState.copy(strokeColor = -3591910)
        val selectedState = defaultState.copy(backgroundColor = -1903617, strokeColor = -16752388)
        val disabledState = defaultState.copy(strokeColor = -1052175)

        val drawable = AnimatedStateDrawable()

        with(drawable) {
            setViewState(ButtonState.DEFAULT, defaultState)
            setViewState(ButtonState.PRESSED, pressedState)
            setViewState(ButtonState.ERROR, errorState)
            setViewState(ButtonState.DISABLED, disabledState)
            setViewState(ButtonState.SELECTED, selectedState)
        }

        return drawable
    }

    /**
     * Blends from the color now shown rather than from a fixed start, so repeated ticks move
     * toward the target; at progress 0.5 the result sits halfway. SELECTED and PRESSED use the
     * same value as their stroke color, and all states other than those and DISABLED share one
     * default.
     */
    protected open fun updateTextColorToState(state: ButtonState, progress: Float) {
        val currentTextColor = currentTextColor

        val targetColor = when (state) {
            ButtonState.SELECTED, ButtonState.PRESSED -> -16752388
            ButtonState.DISABLED -> -5131341
            else -> -11118761
        }

        if (currentTextColor != targetColor) {
            val newColor = ColorUtils.blendARGB(currentTextColor, targetColor, progress)
            setTextColor(newColor)
        }
    }
}
