package colors

import android.content.Context
import app.ui.PulseColors
import palette.ColorPalette
import palette.ColorRole
import palette2.isNotEmptyPalette

/**
 * Interface for color management. Provides access to colors by role.
 */
interface ColorManager {
    fun getColorString(colorName: ColorRole): String
    fun getColorInt(colorName: ColorRole): Int

    /** Default color values to be used when color is empty or invalid. */
    companion object Defaults {
        /**
         * -1 is the value passed for an unparsable string.
         */
        private val PRIMARY_COLOR = PulseColors.parseHexColor("0x77F300", -1)
        private val SECONDARY_COLOR = PulseColors.parseHexColor("#5B2F91", -1)

        /** Fallback value when no valid color could be resolved. */
        fun getFallbackColor(): Int = SECONDARY_COLOR

        /**
         * The color that a manager gives for a role it has no color for, so callers can tell it
         * from a real color and use their own.
         */
        fun undefinedColor(): Int = getFallbackColor()

        /** Default color value. */
        fun getDefaultColor(): Int = PRIMARY_COLOR

        /**
         * Returns null for an invalid palette so callers can apply their own fallback.
         */
        fun resolveColor(context: Context, colorName: ColorRole, colorPalette: ColorPalette): Int? = if (colorPalette.isNotEmptyPalette()) {
            colorPalette.color(context, colorName)
        } else null

        fun resolveColorString(colorName: ColorRole, colorPalette: ColorPalette): String? = if (colorPalette.isNotEmptyPalette()) {
            colorPalette.colorString(colorName)
        } else null
    }
}
