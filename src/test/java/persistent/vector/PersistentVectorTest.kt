package persistent.vector

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class PersistentVectorTest {

    /** A builder holding 0 until [count], added one at a time at the end. */
    private fun builderOf(count: Int) = PersistentVectorBuilder<Int>().apply {
        // Adding at index size appends, so the builder holds 0 until count in order.
        for (i in 0 until count) add(i, i)
    }

    private fun PersistentVectorBaseIterator<Any?>.forward() = buildList { while (hasNext()) add(next()) }
    private fun PersistentVectorBaseIterator<Any?>.backward() = buildList { while (hasPrevious()) add(previous()) }

    @Test
    fun elementsSplitIntoTrieAndTailAndReadBackInBothDirections() {
        val small = builderOf(32)
        // 32 elements fit in the tail alone: no trie is built yet.
        assertNull(small.root)
        assertEquals(32, small.tail.size)

        // 1100 elements: 1088 in the trie (34 leaves, so three levels), 12 in the tail.
        val large = builderOf(1100)
        // (1100 - 1) rounded down to a multiple of 32 gives 1088, so the tail keeps 1100 - 1088 =
        // 12.
        assertEquals(1088, computeShift(1100))
        assertEquals(12, large.tail.size)
        // With 32-slot nodes (small's tail holds 32), 34 leaves need two levels above them, three
        // in all.
        assertEquals(2 * LOG_NODE_SIZE, large.rootSize)

        // The cursor starts at 1090, past the trie's last index 1087, so the forward read stays in
        // the tail.
        val iterator = PersistentVectorIterator(large.root!!, large.tail, 1090, 1100, large.rootSize / 5 + 1)
        assertEquals((1090 until 1100).toList(), iterator.forward())
        // Going back continues from the end where the forward read stopped and crosses from the
        // tail into the trie.
        assertEquals((1099 downTo 0).toList(), iterator.backward())
        assertEquals((0 until 1100).toList(), PersistentVectorMutableIterator(large, 0).forward())
        // This iterator only reads; removing through it throws.
        assertThrows(UnsupportedOperationException::class.java) { iterator.remove() }
    }

    @Test
    fun mutableIteratorEditsAtTheCursor() {
        val builder = builderOf(40)
        // The cursor sits before index 30, so next returns 30.
        val iterator = PersistentVectorMutableIterator(builder, 30)
        assertEquals(30, iterator.next())
        // remove drops 30 and add puts -1 at the cursor: the size is back to 40 and 31 comes next.
        iterator.remove()
        iterator.add(-1)
        assertEquals(31, iterator.next())
        // set may repeat after one next; the last value, -3, replaces 31.
        iterator.set(-2)
        iterator.set(-3)
        assertEquals(-3, iterator.previous())
        assertEquals(40, builder.size)
        val all = PersistentVectorMutableIterator(builder, 0).forward()
        // 30 + 2 + 8 = 40 elements: 30 and 31 gave way to -1 and -3.
        assertEquals((0 until 30) + listOf(-1, -3) + (32 until 40), all)
    }

    @Test
    fun misuseAndOutsideChangesThrow() {
        val builder = builderOf(5)
        // The cursor is at the end: hasNext is false and next throws.
        val iterator = PersistentVectorMutableIterator(builder, 5)
        assertFalse(iterator.hasNext())
        assertThrows(NoSuchElementException::class.java) { iterator.next() }
        // Neither remove nor set may follow an add, nor come before next or previous.
        assertThrows(IllegalStateException::class.java) { iterator.remove() }
        iterator.add(5)
        assertThrows(IllegalStateException::class.java) { iterator.set(0) }

        // A change made on the builder, not through the iterator, makes the iterator's next step
        // throw.
        builder.add(0, 9)
        assertThrows(ConcurrentModificationException::class.java) { iterator.previous() }
        // 5 + 1 + 1 = 7 elements now, so index 7 is one past the end.
        assertThrows(IndexOutOfBoundsException::class.java) { builder.remove(7) }
    }
}
