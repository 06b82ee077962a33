/*
 * Float closed range that is empty when start exceeds endInclusive or either bound is NaN. All
 * empty ranges are equal and hash to -1.
 */
package ranges

internal class FloatRange(override val start: Float, override val endInclusive: Float): ClosedRange<Float> {
    override fun equals(other: Any?): Boolean = other is FloatRange && (isEmpty() && other.isEmpty() || start == other.start && endInclusive == other.endInclusive)
    override fun hashCode(): Int = if (isEmpty()) -1 else 31 * start.hashCode() + endInclusive.hashCode()
    fun isEmpty(): Boolean = !(start <= endInclusive)
    override fun toString(): String = "$start..$endInclusive"
}
