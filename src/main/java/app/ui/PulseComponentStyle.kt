/*
 * Holds a stroke thickness, a corner radius, and a background and stroke color for each of six
 * visual states. PulseStateDrawable.create reads these to build one shape per state.
 */
package app.ui

import android.graphics.Color
import app.display.intDpToPx
import app.ui.form.Spacing

data class PulseComponentStyle(
    val thickness: Int,
    val radius: Float,

    val defaultBackgroundColor: Int,
    val defaultStrokeColor: Int,
    val focusedBackgroundColor: Int,
    val focusedStrokeColor: Int,
    val warningBackgroundColor: Int,
    val warningStrokeColor: Int,
    val errorBackgroundColor: Int,
    val errorStrokeColor: Int,
    val lockedBackgroundColor: Int,
    val lockedStrokeColor: Int,
    val disabledBackgroundColor: Int,
    val disabledStrokeColor: Int
) {

    companion object {

        /**
         * Defaults give white backgrounds outlined in state colors, with tinted fills for locked
         * and disabled. Thickness is 1dp converted to pixels at call time, and radius reuses
         * Spacing.defaultMargin; copy() can override single fields.
         */
        fun createDefault(): PulseComponentStyle {
            return PulseComponentStyle(
                thickness = 1.intDpToPx(),
                radius = Spacing.defaultMargin,
                defaultBackgroundColor = Color.WHITE,
                defaultStrokeColor = 0xFF919393.toInt(),
                focusedBackgroundColor = Color.WHITE,
                focusedStrokeColor = 0xFF0060FC.toInt(),
                warningBackgroundColor = Color.WHITE,
                warningStrokeColor = 0xFFAA7605.toInt(),
                errorBackgroundColor = Color.WHITE,
                errorStrokeColor = 0xFFC9311A.toInt(),
                lockedBackgroundColor = 0xFFF7F9F9.toInt(),
                lockedStrokeColor = 0xFF919393.toInt(),
                disabledBackgroundColor = 0xFFE5E8E8.toInt(),
                disabledStrokeColor = 0xFF919393.toInt()
            )
        }
    }
}
