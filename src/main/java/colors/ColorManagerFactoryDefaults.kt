package colors

import android.content.Context
import palette.ColorPalette

/**
 * The default [ColorManagerFactory]: a [DefaultColorManager] over the given field colors and
 * palette.
 */
object ColorManagerFactoryDefaults : ColorManagerFactory {

    /**
     * The create call below leaves the four colors out. Kotlin allows that only because
     * ColorManagerFactory declares their defaults, since an override cannot declare its own.
     */
    override fun createColorManager(
        context: Context,
        fieldColor: Int?,
        fieldTextColor: Int?,
        layoutBackgroundColor: Int?,
        layoutBorderColor: Int?,
        colorPalette: ColorPalette
    ): ColorManager = DefaultColorManager(
        ColorSet(fieldColor, fieldTextColor, layoutBackgroundColor, layoutBorderColor, colorPalette),
        context
    )

    /**
     * A color manager that takes its colors from the palette alone.
     */
    fun create(context: Context, palette: ColorPalette): ColorManager =
        createColorManager(context, colorPalette = palette)
}
