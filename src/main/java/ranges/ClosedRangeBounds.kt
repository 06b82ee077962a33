package ranges

/**
 * Implementations here treat start greater than endInclusive as an empty range.
 */
public interface ClosedRangeBounds<T : Comparable<T>> {
    /**
     * The minimum value (inclusive) in this range.
     */
    public val start: T

    /**
     * The maximum value (inclusive) in this range.
     */
    public val endInclusive: T
}
