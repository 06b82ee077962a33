package collections

import java.util.NoSuchElementException

abstract class AbstractIterator<T> : Iterator<T> {
    private var state: IteratorState = IteratorState.NotReady
    private var nextValue: T? = null

    /**
     * State is set to Failed first, so a computeNext that calls neither setNext nor done, or
     * throws, leaves Failed behind.
     */
    private fun tryComputeNext(): Boolean {
        state = IteratorState.Failed
        computeNext()
        return state == IteratorState.Ready
    }

    /**
     * Computes the next item in the iterator.
     *
     * This callback method should call one of these two methods inside its code precisely one time:
     * * [setNext] with the next value of iteration
     * * [done] to indicate the end of iteration
     */
    protected abstract fun computeNext()

    protected fun setNext(value: T) {
        nextValue = value
        state = IteratorState.Ready
    }

    protected fun done() {
        state = IteratorState.Done
    }

    override fun hasNext(): Boolean {
        // After a failed computeNext, every later hasNext or next throws IllegalArgumentException.
        require(state != IteratorState.Failed)
        return when (state) {
            IteratorState.Done -> false
            IteratorState.Ready -> true
            else -> tryComputeNext()
        }
    }

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        // Resetting to NotReady consumes the value, so the next hasNext computes a new one.
        state = IteratorState.NotReady

        // nextValue is nullable storage; a null passed to setNext is returned as is.
        @Suppress("UNCHECKED_CAST")
        return nextValue as T
    }
}
