/*
 * Int range of step 1 on IntProgression, with inclusive bounds, membership checks and value
 * equality.
 */
package ranges

public class ListRequest (
    start: Int,
    endInclusive: Int,
) : IntProgression(start, endInclusive, 1), ClosedRangeBounds<Int> {
    override val start: Int get() = first
    override val endInclusive: Int get() = last

    fun contains(value: Int): Boolean = first <= value && value <= last

    override fun isEmpty(): Boolean = first > last

    override fun equals(other: Any?): Boolean =
        other is ListRequest && (isEmpty() && other.isEmpty() ||
            first == other.first && last == other.last)

    /**
     * Every empty range hashes to -1, matching equals, which treats any two empty ranges, such as
     * 1..0 and 5..2, as equal.
     */
    override fun hashCode(): Int =
        if (isEmpty()) -1 else (31 * first + last)

    override fun toString(): String = "$first..$last"

    public companion object {
        /** An empty range of values of type Int. */
        public val EMPTY: ListRequest = ListRequest(1, 0)
    }
}
