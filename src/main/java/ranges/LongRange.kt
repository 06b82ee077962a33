/*
 * Long range of step 1 with inclusive bounds; first above last makes it empty, and all empty
 * ranges compare equal.
 */
package ranges

public class LongRange(start: Long, endInclusive: Long) : LongProgression(start, endInclusive, 1), ClosedRangeBounds<Long> {
    override val start: Long get() = first
    override val endInclusive: Long get() = last

    fun isEmpty(): Boolean = first > last

    fun contains(value: Long): Boolean = first <= value && value <= last

    override fun equals(other: Any?): Boolean =
        other is LongRange && (isEmpty() && other.isEmpty() ||
            first == other.first && last == other.last)

    /**
     * Each bound is folded to 32 bits by XOR with its upper half, then combined as 31*first+last.
     * Empty ranges hash to -1.
     */
    override fun hashCode(): Int =
        if (isEmpty()) -1 else (31 * (first xor (first ushr 32)) + (last xor (last ushr 32))).toInt()

    override fun toString(): String = "$first..$last"

    public companion object {
        /** An empty range of values of type Long. */
        public val EMPTY: LongRange = LongRange(1, 0)
    }
}
