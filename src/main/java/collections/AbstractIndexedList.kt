/*
 * Base list whose final size always delegates to count(), so subclasses implement count and
 * removeAt.
 */
package collections

abstract class AbstractIndexedList<E> protected constructor() : java.util.AbstractList<E>() {

    abstract override fun removeAt(index: Int): E

    abstract fun count(): Int

    final override val size: Int
        get() = count()
}
