/*
 * Checks the default subList of ImmutableList through Fixed, a small list over the numbers 0 to 9.
 * Fixed overrides subList only to call the interface's own version. Sublists of sublists add their
 * start offsets onto the backing list, and each index is checked against the sublist's own bounds.
 */
package collections.immutable

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ImmutableListTest {

    /** An ImmutableList over a fixed list, using the interface's own subList. */
    private class Fixed<E>(private val items: List<E>) : AbstractList<E>(), ImmutableList<E> {
        override val size: Int get() = items.size
        override fun get(index: Int): E = items[index]
        /**
         * super<ImmutableList> picks the interface's default over the subList that AbstractList
         * already provides.
         */
        override fun subList(fromIndex: Int, toIndex: Int): ImmutableList<E> = super<ImmutableList>.subList(fromIndex, toIndex)
    }

    private val ten = Fixed((0 until 10).toList())

    @Test
    fun nestedSubListsReadTheBackingListAtTheAddedOffsets() {
        val middle = ten.subList(2, 8)
        assertEquals(listOf(2, 3, 4, 5, 6, 7), middle)
        // Offsets add up: middle starts at 2, so its range 1 until 3 reads backing indexes 3 and
        // 4.
        assertEquals(listOf(3, 4), middle.subList(1, 3))
        // A start and end both equal to the size give an empty list, not an error.
        assertEquals(emptyList<Int>(), middle.subList(6, 6))
    }

    @Test
    fun indexesAreCheckedAgainstTheSubListNotTheBackingList() {
        val middle = ten.subList(2, 8)
        // The backing list has an element at 8, but the sublist ends at index 5.
        assertThrows(IndexOutOfBoundsException::class.java) { middle[6] }
        assertThrows(IndexOutOfBoundsException::class.java) { middle[-1] }
        assertThrows(IndexOutOfBoundsException::class.java) { middle.subList(0, 7) }
        assertThrows(IndexOutOfBoundsException::class.java) { ten.subList(-1, 3) }
        assertThrows(IndexOutOfBoundsException::class.java) { ten.subList(0, 11) }
        // A reversed range throws IllegalArgumentException, while ends that fall outside the list
        // throw IndexOutOfBoundsException.
        assertThrows(IllegalArgumentException::class.java) { ten.subList(5, 4) }
    }
}
