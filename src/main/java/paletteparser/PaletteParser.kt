package paletteparser

import palette.ColorPalette

import org.json.JSONObject

/**
 * Reads the "palettes" settings of the server: one object per palette id, each mapping a colour
 * role to a colour, for example {"brand": {"primary": "0x5A2D82", "text": "default.text"}}.
 */
class PaletteParser {

    /**
     * One palette per entry whose value is an object; its string values become the palette's
     * properties, and values of any other kind are left out.
     */
    fun parse(settings: JSONObject): List<ColorPalette> {
        val palettes = mutableListOf<ColorPalette>()
        val ids = settings.keys()
        while (ids.hasNext()) {
            val paletteId = ids.next()
            // Entries whose value is not an object, e.g. a string or an array, are skipped.
            val rawProperties = settings.optJSONObject(paletteId) ?: continue
            // Keeps the properties in the order keys() gives them.
            val properties = linkedMapOf<String, String>()
            val keys = rawProperties.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                (rawProperties.opt(key) as? String)?.let { properties[key] = it }
            }
            palettes.add(ColorPalette(paletteId, properties))
        }
        return palettes
    }
}
