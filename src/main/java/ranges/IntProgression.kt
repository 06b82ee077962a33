package ranges

import app.util2.coerceInStep
import collections.IndexIterator

/**
 * The Int values from start towards endInclusive, step apart; the Int counterpart of
 * [LongProgression].
 */
open class IntProgression(start: Int, endInclusive: Int, step: Int) : Iterable<Int> {

    init {
        // A zero step never moves off start, so no last value could be reached and iteration would
        // not end.
        if (step == 0) {
            throw IllegalArgumentException("Step must be non-zero.")
        }
        if (step == Int.MIN_VALUE) {
            // Negating Int.MIN_VALUE overflows back to itself, so this step is rejected.
            throw IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.")
        }
    }

    /**
     * first is start unchanged; only the far end is moved onto the step.
     */
    public val first: Int = start
    /**
     * last is the final value reachable from start by step, which the iterator needs in order to
     * stop.
     */
    public val last: Int = start.coerceInStep(endInclusive, step)
    public val step: Int = step

    override fun iterator(): IndexIterator = IntRangeIterator(first, last, step)

    /**
     * True when start lies past endInclusive in the direction of step.
     */
    open fun isEmpty(): Boolean = if (step > 0) first > last else first < last
}
