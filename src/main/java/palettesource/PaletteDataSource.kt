package palettesource

import palette.ColorPalette

/**
 * Where the colour palettes that the server sends are kept between launches.
 */
interface PaletteDataSource {
    /**
     * Stores the palettes; a stored palette with the same id as one of them is replaced.
     */
    fun save(palettes: List<ColorPalette>)

    /**
     * Every stored palette.
     */
    fun getAll(): List<ColorPalette>
}
