/*
 * Declares how a ColorManager is built from a context, a palette and optional field and layout
 * colors.
 */
package colors

import android.content.Context
import palette.ColorPalette

/**
 * Factory for color managers.
 */
interface ColorManagerFactory {
    fun createColorManager(
        context: Context,
        fieldColor: Int? = null,
        fieldTextColor: Int? = null,
        layoutBackgroundColor: Int? = null,
        layoutBorderColor: Int? = null,
        colorPalette: ColorPalette
    ): ColorManager
}
