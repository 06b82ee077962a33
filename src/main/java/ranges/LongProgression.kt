/*
 * Keeps first and step, computes last from the requested end through coerceInStep, and iterates
 * with LongRangeIterator.
 */
package ranges

import collections.LongIterator
import markers.ReadOnly
import app.util2.coerceInStep

open class LongProgression(start: Long, endInclusive: Long, step: Long) :
    Iterable<Long>, ReadOnly {

    init {
        if (step == 0L) {
            throw IllegalArgumentException("Step must be non-zero.")
        }
        // Long.MIN_VALUE has no positive counterpart in Long, so it is rejected as a step just
        // like zero.
        if (step == Long.MIN_VALUE) {
            throw IllegalArgumentException("Step must be greater than Long.MIN_VALUE to avoid overflow on negation.")
        }
    }

    public val first: Long = start
    public val last: Long = start.coerceInStep(endInclusive, step)
    public val step: Long = step

    override fun iterator(): LongIterator = LongRangeIterator(first, last, step)

    companion object
}
