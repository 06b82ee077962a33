package collections.immutable

/**
 * A generic immutable list of elements that supports modification operations.
 *
 * Modification operations return a new [PersistentList] instead of changing this one.
 *
 * To apply several modifications at once, use the [builder] method. It returns a [PersistentListBuilder]
 * instance of this list which implements [MutableList], and can be turned back into a [PersistentList]
 * via [PersistentListBuilder.build].
 *
 * @param E the type of elements contained in the list.
 */
interface PersistentList<E> : ImmutableList<E>, ImmutableCollection<E> {

    /**
     * Returns a new [PersistentList] with the element at [index] replaced by the given [element].
     *
     * @param index The index to set the element at
     * @param element The element to set
     * @return A new list containing the replaced element provided. Other elements are a replica of this list.
     */
    fun setAt(index: Int, element: E) : PersistentList<E>
    /**
     * Returns a new [PersistentList] with the given [element] added at the end of this list.
     *
     * @param element The element to add to this list
     * @return A new list containing this list and the element provided.
     */
    fun add(element: E) : PersistentList<E>
    /**
     * Returns a new [PersistentList] with the given [element] inserted at [index] of this list.
     *
     * @param index The index to insert the element at
     * @param element The element to add to this list
     * @return A new list containing this list and the element provided inserted at [index].
     */
    fun addAt(index: Int, element: E) : PersistentList<E>
    /**
     * Returns a new [PersistentList] with each element in the given [elements] collection inserted
     * at the end of this list.
     * The new list will have a size of [size] + [elements].[Collection.size].
     *
     * @param elements The elements to add to this list
     * @return A new list containing this list and all elements provided.
     */
    fun addAll(elements: Collection<E>) : PersistentList<E>
    /**
     * Returns a [PersistentListBuilder] instance of this PersistentList containing the same elements.
     *
     * The [PersistentListBuilder] returned implements [MutableList] and its mutations may be used
     * to construct a single new [PersistentList] from this one via [PersistentListBuilder.build].
     *
     * @return A new [PersistentListBuilder] ready for mutating operations.
     */
    fun builder() : PersistentListBuilder<E>
    /**
     * Returns a new [PersistentList] with the element at [index] removed.
     *
     * @param index The index of the element to remove from this list.
     * @return A new list containing this list without the element at [index].
     */
    fun removeAt(index: Int) : PersistentList<E>
    /**
     * Returns a new [PersistentList] with the first occurrence of [element] removed from this list.
     *
     * If the given [element] is not contained in the list, the returned list will be unchanged.
     *
     * @param element The element to remove from this list
     * @return A new list containing this list without the first appearance of [element].
     */
    fun remove(element: E) : PersistentList<E>
    /**
     * Returns a new [PersistentList] with all elements in [elements] present removed from this list.
     *
     * @param elements The elements to remove from this list
     * @return A new list containing this list without any appearance of the elements in [elements].
     */
    fun removeAll(elements: Collection<E>) : PersistentList<E>
    /**
     * Returns a new [PersistentList] with all elements matching [predicate] removed from this list.
     *
     * @param predicate The test deciding which elements to remove from this list
     * @return A new list containing this list without any element matching [predicate].
     */
    fun removeIf(predicate: (E) -> Boolean) : PersistentList<E>

    /**
     * A mutable variant of the parent [PersistentList]. This will apply mutations directly
     * to a single instance before returning a final [PersistentList] via [build].
     *
     * @param E the type of elements contained in the list.
     */
    interface PersistentListBuilder<E> : MutableList<E> {
        /**
         * Create a finalized [PersistentList] from this builder.
         *
         * @return A new [PersistentList] with the same elements as this builder.
         */
        fun build() : PersistentList<E>
    }
}
