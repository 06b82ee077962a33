package app.fontfamily

/**
 * A family of fonts that text can be drawn with; [FontFamilyList] is the family made of a list of
 * [FontFace]s.
 */
abstract class FontFamilyBase
