package persistent.vector

/**
 * Base of the vector's list iterators: [index] is the cursor (the index of the element that next
 * returns) over [size] elements, and the checks throw [NoSuchElementException] at either end.
 */
internal abstract class PersistentVectorBaseIterator<out E>(
    var index: Int,
    var size: Int
) : ListIterator<E> {

    override fun hasNext(): Boolean = index < size

    override fun hasPrevious(): Boolean = index > 0

    override fun nextIndex(): Int = index

    /**
     * -1 at the start, as ListIterator requires.
     */
    override fun previousIndex(): Int = index - 1

    /**
     * Subclasses call this before reading, so the exception comes before any index is used.
     */
    fun checkHasNext() {
        if (!hasNext()) throw NoSuchElementException()
    }

    fun checkHasPrevious() {
        if (!hasPrevious()) throw NoSuchElementException()
    }

    /**
     * Inserts an element at the cursor. Read-only iterators throw; the builder's iterator
     * overrides this, [set] and [remove].
     */
    open fun add(element: @UnsafeVariance E) {
        throw UnsupportedOperationException("Read-only iterator")
    }

    /** Replaces the element last returned by next or previous. */
    open fun set(element: @UnsafeVariance E) {
        throw UnsupportedOperationException("Read-only iterator")
    }

    /** Removes the element last returned by next or previous. */
    open fun remove() {
        throw UnsupportedOperationException("Read-only iterator")
    }
}
