package collections.immutable.internal

/**
 * Throws [IndexOutOfBoundsException] unless [index] is an element index of a list of [size]
 * elements, that is 0 until size.
 */
internal fun checkElementIndex(index: Int, size: Int) {
    // Both ends fail in one test. An index equal to size is out, so an empty list (size 0) rejects
    // every index.
    if (index < 0 || index >= size) {
        throw IndexOutOfBoundsException("index: $index, size: $size")
    }
}

/**
 * Checks a sublist range of a list of [size] elements: bounds outside 0..size throw
 * [IndexOutOfBoundsException], and [fromIndex] above [toIndex] throws [IllegalArgumentException].
 * An empty range (fromIndex == toIndex) passes.
 */
internal fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
    // Bounds are checked before order. For example, fromIndex 5 and toIndex 3 on size 2 throw
    // IndexOutOfBoundsException, not IllegalArgumentException.
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
    }
    if (fromIndex > toIndex) {
        throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
    }
}
