/*
 * Draws a bordered shape whose fill and stroke switch among six custom view states. create builds
 * one GradientDrawable per state from a PulseComponentStyle and registers them in priority order.
 * applyState then picks which one shows by replacing the drawable's state set.
 */
package app.ui

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import app.res.R

class PulseStateDrawable : StateListDrawable() {

    /**
     * Each non-default state maps to a set holding one custom attribute. DEFAULT's empty set
     * matches every state, so it serves as the fallback.
     */
    enum class PulseState(val value: IntArray) {
        DEFAULT(intArrayOf()),
        FOCUSED(intArrayOf(R.attr.stateFocused)),
        DISABLED(intArrayOf(R.attr.stateDisabled)),
        WARNING(intArrayOf(R.attr.stateWarning)),
        ERROR(intArrayOf(R.attr.stateError)),
        LOCKED(intArrayOf(R.attr.stateLocked));

        companion object
    }

    /**
     * Every branch passes that state's own array, so the call always equals setState(value.value).
     * It replaces the whole state set, so afterwards only that state's attribute is present.
     */
    fun applyState(value: PulseState) {
        when (value) {
            PulseState.DEFAULT -> {
                setState(PulseState.DEFAULT.value)
            }

            PulseState.FOCUSED -> {
                setState(PulseState.FOCUSED.value)
            }

            PulseState.DISABLED -> {
                setState(PulseState.DISABLED.value)
            }

            PulseState.WARNING -> {
                setState(PulseState.WARNING.value)
            }

            PulseState.ERROR -> {
                setState(PulseState.ERROR.value)
            }

            PulseState.LOCKED -> {
                setState(PulseState.LOCKED.value)
            }
        }
    }

    companion object {

        private fun createStateDrawable(
            color: Int,
            strokeColor: Int,
            strokeWidth: Int,
            radius: Float
        ): GradientDrawable {
            val d = GradientDrawable()
            d.setColor(color)
            // A zero or negative radius leaves the corners square.
            if (radius > 0.0f) {
                d.cornerRadius = radius
            }
            d.setStroke(strokeWidth, strokeColor)
            return d
        }

        fun create(style: PulseComponentStyle): PulseStateDrawable {
            val stateDrawables = PulseStateDrawable()

            val defaultDrawable = createStateDrawable(
                style.defaultBackgroundColor,
                style.defaultStrokeColor,
                style.thickness,
                style.radius
            )

            val focusedDrawable = createStateDrawable(
                style.focusedBackgroundColor,
                style.focusedStrokeColor,
                style.thickness,
                style.radius
            )

            val warningDrawable = createStateDrawable(
                style.warningBackgroundColor,
                style.warningStrokeColor,
                style.thickness,
                style.radius
            )

            val errorDrawable = createStateDrawable(
                style.errorBackgroundColor,
                style.errorStrokeColor,
                style.thickness,
                style.radius
            )

            val lockedDrawable = createStateDrawable(
                style.lockedBackgroundColor,
                style.lockedStrokeColor,
                style.thickness,
                style.radius
            )

            val disabledDrawable = createStateDrawable(
                style.disabledBackgroundColor,
                style.disabledStrokeColor,
                style.thickness,
                style.radius
            )

            // StateListDrawable shows the first entry whose state set matches, so DEFAULT must
            // stay last; otherwise its empty set would match every state and hide the others.
            // Since applyState sets a single attribute, the order among the other entries matters
            // only when a state set holds several of these attributes at once.
            stateDrawables.addState(PulseState.WARNING.value, warningDrawable)
            stateDrawables.addState(PulseState.ERROR.value, errorDrawable)
            stateDrawables.addState(PulseState.LOCKED.value, lockedDrawable)
            stateDrawables.addState(PulseState.FOCUSED.value, focusedDrawable)
            stateDrawables.addState(PulseState.DISABLED.value, disabledDrawable)
            stateDrawables.addState(PulseState.DEFAULT.value, defaultDrawable)

            return stateDrawables
        }
    }
}
