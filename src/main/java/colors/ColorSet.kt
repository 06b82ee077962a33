/*
 * Holds the colors read from a form field, together with the palette that a color manager resolves
 * roles against.
 */
package colors

import android.content.Context
import app.ui.util.AttachmentJsonReader
import app.ui.util.toResourceId
import com.gardafen.members.sdk.data.FormField
import palette.ColorPalette
import palette2.PaletteRegistry
import palette2.paletteId

/**
 * Stores parsed (from [FormField]) colors.
 */
data class ColorSet(val fieldColor: Int? = null,
    val fieldTextColor: Int? = null,
    val layoutBackgroundColor: Int? = null,
    val layoutBorderColor: Int? = null,
    val palette: ColorPalette) {

    companion object {
        /**
         * Without a field, only the palette is set. When no palette is passed, one is looked up in
         * the registry by the field's palette id.
         */
        fun fromConfig(
            context: Context,
            field: FormField? = null,
            palette: ColorPalette = PaletteRegistry.getPalette(paletteId = field?.paletteId ?: "")
        ): ColorSet {
            if (field == null) return ColorSet(palette = palette)
            val fieldColor = field.color.toResourceId(context)
            val fieldTextColor = field.textColor.toResourceId(context)
            val layoutBackgroundColor = field.layout?.backgroundColor?.toResourceId(context)
            // The border color goes through AttachmentJsonReader.resolveColor rather than
            // toResourceId, and a missing layout leaves both layout colors null.
            val layoutBorderColor = field.layout?.borderColor?.let { AttachmentJsonReader.resolveColor(it) }
            return ColorSet(
                fieldColor,
                fieldTextColor,
                layoutBackgroundColor,
                layoutBorderColor,
                palette
            )
        }
    }
}
