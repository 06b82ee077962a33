/*
 * Resolves a color for each role, preferring the palette and falling back to the colors in its
 * ColorSet and then to the shared fallback color. getColorString only consults the palette, while
 * getColorInt works down a chain of sources.
 */
package colors

import android.content.Context
import app.ui.PulseColors
import app.ui.util.AttachmentJsonReader
import palette.ColorPalette
import palette.ColorRole

/**
 * Handles color-related logic for views, such as resolving colors based on the [ColorSet] and [ColorPalette].
 */
open class DefaultColorManager(protected val colorSet: ColorSet, protected val context: Context) :
    ColorManager {

    /**
     * Read from colorSet on first use; colorSet is a val, so it is always the same palette.
     */
    protected val palette: ColorPalette by lazy { colorSet.palette }

    /**
     * Empty string when the palette is empty or has no string for the role.
     */
    override fun getColorString(colorName: ColorRole) = ColorManager.Defaults.resolveColorString(colorName, palette) ?: ""

    override fun getColorInt(colorName: ColorRole): Int {
        val paletteColor = ColorManager.Defaults.resolveColor(context, colorName, palette)
        if (paletteColor != null) {
            return paletteColor
        }

        // Role-specific color, falling back to the field color; the result is resolved once more.
        val color = when(colorName) {
            // These roles have no field-specific color, so they go straight to fieldColor.
            ColorRole.SEPARATOR,
            ColorRole.ACTIVE,
            ColorRole.DISABLED,
            ColorRole.DEFAULT,
            ColorRole.OUTLINE,
            ColorRole.TEXT_INPUT_OUTLINE,
            ColorRole.FAST_SCROLL,
            ColorRole.ARROW,
            ColorRole.NEW_MESSAGE -> null

            ColorRole.PRIMARY -> PulseColors.getPrimaryColor(context)
            ColorRole.SECONDARY -> PulseColors.getSecondaryColor(context)
            ColorRole.TERTIARY -> PulseColors.getTertiaryColor(context)
            ColorRole.BACKGROUND,
            ColorRole.SELECTED_BACKGROUND -> colorSet.layoutBackgroundColor
            ColorRole.BORDER,
            ColorRole.SELECTED_BORDER -> colorSet.layoutBorderColor
            ColorRole.TIMESTAMP,
            ColorRole.TEXT, ColorRole.ACTION_TEXT, ColorRole.ACTION_DISABLE_TEXT,
            ColorRole.TEXT_INPUT, ColorRole.AVATAR_TEXT -> colorSet.fieldTextColor

            ColorRole.AVATAR_BACKGROUND -> colorSet.layoutBackgroundColor
        }?.let { AttachmentJsonReader.resolveColor(it) } ?: colorSet.fieldColor
        // Example: TEXT with an empty palette and a fieldTextColor that resolves to null uses
        // fieldColor; if that also resolves to null, the fallback color is returned.
        if (color != null) {
            val finalPaletteColor = AttachmentJsonReader.resolveColor(color)
            if (finalPaletteColor != null) {
                return finalPaletteColor
            }
        }

        return ColorManager.Defaults.getFallbackColor()
    }
}
