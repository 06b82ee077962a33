package kotlin.jvm.internal

import java.util.NoSuchElementException

/** Read-only iterator over the elements of an object array. */
private class ArrayIterator<T>(private val array: Array<T>) : Iterator<T> {
  private var index = 0

  override fun hasNext(): Boolean = index < array.size

  override fun next(): T {
    try {
      return array[index++]
    } catch (e: ArrayIndexOutOfBoundsException) {
      // Undo the increment so a failed next() leaves index at array.size, not past it.
      index--
      throw NoSuchElementException(e.message)
    }
  }
}
