/*
 * Yields first, first+step and so on through last, counting down for a negative step.
 */
package ranges

import collections.IndexIterator
import java.util.NoSuchElementException

class IntRangeIterator(
    first: Int,
    private val last: Int,
    private val step: Int
) : IndexIterator() {

    private var hasMore = if (step > 0) {
        first <= last
    } else {
        first >= last
    }

    private var next = if (hasMore) {
        first
    } else {
        last
    }

    override fun nextInt(): Int {
        val value = next

        // Only equality with last ends the walk, so last must be reachable from first in whole
        // steps. An empty range starts with next at last, so its first nextInt call throws.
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
