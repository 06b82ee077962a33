/*
 * Holds a fixed density and font scale for the Density conversions.
 */
package app.density

private data class DensityImpl(
    override val density: Float,
    override val fontScale: Float,
) : app.density.Density
