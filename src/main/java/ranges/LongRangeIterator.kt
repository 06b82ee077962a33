/*
 * Yields first, first+step and so on through last, counting down for a negative step.
 */
package ranges

import collections.LongIterator
import java.util.NoSuchElementException

class LongRangeIterator(
    first: Long,
    private val last: Long,
    private val step: Long
) : LongIterator() {

    private var hasMore = if (step > 0) {
        first <= last
    } else {
        first >= last
    }

    /**
     * An empty range starts with next at last, so the first nextLong call hits the throw instead
     * of returning a value.
     */
    private var next = if (hasMore) {
        first
    } else {
        last
    }

    override fun nextLong(): Long {
        val value = next

        if (value == last) {
            if (!hasMore) throw NoSuchElementException()

            hasMore = false
        } else {
            next += step
        }

        return value
    }

    override fun hasNext(): Boolean = hasMore
}
