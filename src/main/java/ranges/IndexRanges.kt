package ranges

/**
 * Index arithmetic shared by the pagers and list iterators.
 */
object IndexRanges {

    /**
     * Returns [value] moved into [min]..[max]. When the range is empty (max below min) the result
     * is [min], so a page count of zero still lands on page 0.
     */
    fun clamp(value: Int, min: Int, max: Int): Int = maxOf(min, minOf(value, max))

    /**
     * Returns where an iteration over the first [count] elements starts for a list iterator at
     * [index]: the index itself, or [count] when the index lies past those elements.
     */
    fun indexStart(index: Int, count: Int): Int = minOf(index, count)
}
