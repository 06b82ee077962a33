/*
 * Maps colour role keys to colour strings for one palette, where a value may instead point at
 * another palette's role. A lookup that finds no value or a blank value is logged and falls back
 * to a fixed error colour.
 */
package palette

import android.content.Context
import app.ui.logInfo
import app.ui.PulseColors.resolveColor
import palette2.PaletteRegistry

/**
 * A collection of colour properties associated with the specified role string.
 */
data class ColorPalette(val paletteId: String = DEFAULT_PALETTE_ID, val properties: Map<String, String>) {

  companion object {
    const val DEFAULT_ERROR_COLOR = "0x77F300"

    private const val DEFAULT_PALETTE_ID = "defaultPalette"

    /** Separator for referencing other palettes (eg "default.primary") */
    private const val PALETTE_REFERENCE_SEPARATOR = "."

    @JvmField
    val DEFAULT = ColorPalette(properties = emptyMap())
  }

  /**
   * A reference such as "default.primary" splits into palette "default" and role "primary",
   * resolved through the registry. Parts after a second dot are ignored, and the referenced
   * palette may itself hold further references.
   */
  private fun parse(value: String): String {
    if (!value.contains(PALETTE_REFERENCE_SEPARATOR)) return value
    val split = value.split(PALETTE_REFERENCE_SEPARATOR)
    val paletteId = split[0]
    val colorRole = split[1]
    return PaletteRegistry.getPalette(paletteId).colorString(colorRole)
  }

  fun colorString(value: ColorRole) = colorString(value.string)

  private fun colorString(key: String): String {
    // Blank values, including references that resolve to blank, count as missing.
    val value = properties[key]?.let { parse(it) }?.takeUnless { it.isBlank() }
    if (value.isNullOrBlank()) {
      logInfo(this, "No property found with key=[$key] in palette [$paletteId]. Available keys=${properties.keys}")
    }
    return value ?: DEFAULT_ERROR_COLOR
  }

  fun color(context: Context, value: ColorRole) = resolveColor(context, colorString(value.string))

  override fun toString(): String = "TDPalette(paletteId=$paletteId, properties=$properties)"
}
