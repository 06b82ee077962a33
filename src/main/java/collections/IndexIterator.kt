package collections

/**
 * An iterator over Int values that hands them out unboxed through [nextInt].
 */
abstract class IndexIterator : Iterator<Int> {
    /**
     * Final, so subclasses supply values only through nextInt.
     */
    final override fun next(): Int = nextInt()

    /**
     * Returns the next value in the sequence without boxing it.
     */
    abstract fun nextInt(): Int
}
