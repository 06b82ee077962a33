package app.geometry

/**
 * A width and a height in pixels; [Unspecified] stands for a size that is not given.
 */
data class Size(val width: Float, val height: Float) {
    companion object {
        /** A size that is not given: both sides are NaN. */
        @JvmField
        val Unspecified = Size(Float.NaN, Float.NaN)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Size) return false
        // NaN sides compare equal to each other, so Unspecified equals itself.
        return width.toBits() == other.width.toBits() && height.toBits() == other.height.toBits()
    }

    /**
     * Hashes the same bit patterns that equals compares, so equal sizes hash alike.
     */
    override fun hashCode(): Int = 31 * width.toBits() + height.toBits()
}
