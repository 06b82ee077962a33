package app.fontfamily

/**
 * One face of a font family, such as its bold or its italic face.
 */
interface FontFace
