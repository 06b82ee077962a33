package app.density

/**
 * A length in density-independent pixels; [Density] turns it into pixels.
 */
data class Dp(val value: Float)
