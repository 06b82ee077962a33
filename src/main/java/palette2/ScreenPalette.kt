/*
 * Resolves a form field's palette by its "paletteId" and tests palettes for empty properties.
 */
package palette2

import app.ui.FormFieldUtils
import com.gardafen.members.sdk.data.FormField
import palette.ColorPalette

fun FormField.getPalette(): ColorPalette {
    return PaletteRegistry.getPalette(paletteId ?: "")
}

val FormField.paletteId: String?
    get() {
        val data = FormFieldUtils.getFieldData(this)
        return data?.optString("paletteId")
    }

fun ColorPalette?.isEmptyPalette(): Boolean {
    // A null palette counts as not empty.
    return this != null && properties.isEmpty()
}

fun ColorPalette?.isNotEmptyPalette(): Boolean {
    return !isEmptyPalette()
}
