package collections.immutable

/**
 * A generic immutable collection of elements.
 *
 * Implementations of this interface guarantee immutability of the collection itself.
 * This, however, does not make the contained elements immutable.
 * This does not guarantee immutability of the elements or their properties.
 *
 * @param E the type of elements contained in the collection. The collection is covariant on its element type.
 */
interface ImmutableCollection<out E> : Collection<E>
