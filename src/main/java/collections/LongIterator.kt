package collections

/**
 * An iterator over Long values that hands them out unboxed through [nextLong].
 */
abstract class LongIterator : Iterator<Long> {
    /**
     * Final, so subclasses supply values only through nextLong.
     */
    final override fun next(): Long = nextLong()

    /**
     * Returns the next value in the sequence without boxing it.
     */
    abstract fun nextLong(): Long
}
