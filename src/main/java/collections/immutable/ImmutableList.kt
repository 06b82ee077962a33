package collections.immutable

import collections.immutable.internal.checkElementIndex
import collections.immutable.internal.checkRangeIndexes

/**
 * A generic immutable collection of elements.
 *
 * Implementations of this interface provide immutability for the collection itself.
 * This however does not make contained elements immutable.
 * This does not guarantee immutability of the elements or their properties.
 *
 * @param E the type of elements contained in the list. The list is covariant on its element type.
 */
interface ImmutableList<out E> : List<E>, ImmutableCollection<E> {

    /**
     * Provides a view into this list as though it were itself an ImmutableList.
     *
     * @param fromIndex The index to start the sub list at
     * @param toIndex The index to end the sublist at
     * @return The sublist view of this list
     * @see List.subList
     */
    override fun subList(fromIndex: Int, toIndex: Int): ImmutableList<E> {
        // This returns a view over this list; no elements are copied.
        return ImmutableSubList(this, fromIndex, toIndex)
    }

    /**
     * A lightweight, readonly view of a range of an [ImmutableList].
     *
     * @param E the type of elements contained in the list.
     * @property backingList The base list from which to read elements
     * @property fromIndex The index to start the sublist at
     * @property toIndex The index to end the sublist at
     */
    private class ImmutableSubList<E>(
        private val backingList: ImmutableList<E>,
        private val fromIndex: Int,
        private val toIndex: Int
    ) : AbstractList<E>(), ImmutableList<E> {
        /**
         * size is set before the range check runs. A bad range still throws before the object can
         * be used.
         */
        override val size: Int = toIndex - fromIndex

        init {
            checkRangeIndexes(fromIndex, toIndex, backingList.size)
        }

        /**
         * Nested sublists point straight at the original backing list, with the offsets added. For
         * example, on a list of 10, subList(2, 8).subList(1, 3) reads backing indexes 3 to 4.
         */
        override fun subList(fromIndex: Int, toIndex: Int): ImmutableList<E> {
            checkRangeIndexes(fromIndex, toIndex, size)
            return ImmutableSubList(backingList, this.fromIndex+fromIndex, this.fromIndex+toIndex)
        }

        override fun get(index: Int): E {
            // The index is checked against the sublist size, not the backing size. Reads past
            // toIndex throw even when the backing list has more elements.
            checkElementIndex(index, size)
            return backingList[fromIndex+index]
        }
    }
}
