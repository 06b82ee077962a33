package collections.immutable

/**
 * A generic immutable collection of unique elements.
 *
 * Implementations of this interface provide immutability for the collection itself.
 * This however does not make contained elements immutable.
 * This does not guarantee immutability of the elements or their properties.
 *
 * @param E the type of elements contained in the set. The set is covariant on its element type.
 */
interface ImmutableSet<out E> : Set<E>, ImmutableCollection<E>
