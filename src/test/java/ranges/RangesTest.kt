package ranges

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RangesTest {

    @Test
    fun emptyRangesAreEqualAndHashToMinusOne() {
        // First above last makes a range empty, and every empty range equals EMPTY whatever its
        // bounds.
        assertEquals(ListRequest.EMPTY, ListRequest(5, 2))
        // -1 for every empty range, so equal ranges hash alike.
        assertEquals(-1, ListRequest(5, 2).hashCode())
        assertEquals(LongRange.EMPTY, LongRange(9, -9))
        assertEquals(-1, LongRange(9, -9).hashCode())
        // Comparisons with NaN are false, so a NaN bound makes the range empty.
        assertTrue(FloatRange(0f, Float.NaN).isEmpty())
        // Both are empty, so they are equal although no bound matches.
        assertEquals(FloatRange(2f, 1f), FloatRange(5f, Float.NaN))
        assertEquals(-1, FloatRange(2f, 1f).hashCode())
    }

    @Test
    fun nonEmptyRangesCompareByBounds() {
        assertEquals(ListRequest(2, 4), ListRequest(2, 4))
        // 31 * first + last = 31 * 2 + 4 = 66.
        assertEquals(31 * 2 + 4, ListRequest(2, 4).hashCode())
        assertNotEquals(ListRequest(2, 4), ListRequest(2, 5))
        // The high half of 2^33 is folded in: 31 * 1 + (2^33 xor 2), truncated to 32 bits.
        assertEquals(31 + 2, LongRange(1, 1L shl 33).hashCode())
        assertTrue(ListRequest(2, 4).contains(4))
        assertFalse(ListRequest(2, 4).contains(5))
        assertEquals(listOf(2, 3, 4), ListRequest(2, 4).toList())
    }

    @Test
    fun progressionsStopAtTheLastValueReachedInStep() {
        val up = LongProgression(0, 10, 3)
        // The largest 0 + 3k not past 10 is 9, so the progression ends at 9, not at 10.
        assertEquals(9L, up.last)
        assertEquals(listOf(0L, 3L, 6L, 9L), up.toList())
        // Going down by 3 from 10, 1 is the last value before 0 is passed.
        assertEquals(listOf(10, 7, 4, 1), IntProgression(10, 0, -3).toList())
        // Ends at the type's bound without overflowing past it.
        assertEquals(listOf(Long.MAX_VALUE - 1, Long.MAX_VALUE), LongRange(Long.MAX_VALUE - 1, Long.MAX_VALUE).toList())
        // The same bounds 1 and 0 are empty with step 1 but hold 1 and 0 with step -1.
        assertTrue(IntProgression(1, 0, 1).isEmpty())
        assertFalse(IntProgression(1, 0, -1).isEmpty())
    }

    @Test
    fun emptyIteratorsAndZeroStepsThrow() {
        // next on an empty iterator throws rather than handing out a bound.
        assertThrows(NoSuchElementException::class.java) { LongRange.EMPTY.iterator().next() }
        assertThrows(NoSuchElementException::class.java) { ListRequest.EMPTY.iterator().next() }
        // A zero step would never get anywhere, so it is refused.
        assertThrows(IllegalArgumentException::class.java) { LongProgression(0, 1, 0) }
        // MIN_VALUE has no positive counterpart in two's complement, so it is refused like zero.
        assertThrows(IllegalArgumentException::class.java) { LongProgression(0, 1, Long.MIN_VALUE) }
        assertThrows(IllegalArgumentException::class.java) { IntProgression(0, 1, Int.MIN_VALUE) }
    }

    @Test
    fun clampLandsInsideTheRangeAndOnMinWhenEmpty() {
        assertEquals(0, IndexRanges.clamp(-3, 0, 4))
        assertEquals(4, IndexRanges.clamp(9, 0, 4))
        assertEquals(2, IndexRanges.clamp(2, 0, 4))
        // With max below min the range is empty, and clamp gives min.
        assertEquals(0, IndexRanges.clamp(3, 0, -1))
        assertEquals(3, IndexRanges.indexStart(3, 64))
        // Capped at the second argument: 70 gives 64.
        assertEquals(64, IndexRanges.indexStart(70, 64))
    }
}
