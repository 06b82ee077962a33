/*
 * Base collection whose final size property always delegates to the subclass's count().
 */
package collections

abstract class AbstractSizedCollection<E> protected constructor() : java.util.AbstractCollection<E>() {
    abstract fun count(): Int

    final override val size: Int
        get() = count()
}
