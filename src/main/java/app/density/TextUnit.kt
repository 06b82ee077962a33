package app.density

/**
 * The unit of a [TextUnit]: scaled pixels, a multiple of the font size, or none given.
 */
enum class TextUnitType {
    Unspecified,
    Sp,
    /**
     * The value of an Em length is a factor of the font size, e.g. 1.5 for one and a half times
     * it.
     */
    Em,
}

/**
 * A text length: [value] in the given [type] of unit.
 */
data class TextUnit(val value: Float, val type: TextUnitType)
