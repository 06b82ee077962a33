package app.density

/**
 * A width and a height in [Dp]; [Unspecified] stands for a size that is not given.
 */
data class DpSize(val width: Dp, val height: Dp) {
    companion object {
        /** A size that is not given: both sides are NaN. */
        @JvmField
        val Unspecified = DpSize(Dp(Float.NaN), Dp(Float.NaN))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DpSize) return false
        // NaN sides compare equal to each other, so Unspecified equals itself.
        return width.value.toBits() == other.width.value.toBits() &&
            height.value.toBits() == other.height.value.toBits()
    }

    /**
     * Hashes the same bit patterns that equals compares, so equal sizes hash alike. 0f and -0f
     * have different bits, so they count as unequal.
     */
    override fun hashCode(): Int = 31 * width.value.toBits() + height.value.toBits()
}
