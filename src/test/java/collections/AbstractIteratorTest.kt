package collections

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class AbstractIteratorTest {

    /** Hands out the given values (null included), then ends, or fails when [fail] is set. */
    private class Values(vararg values: String?, private val fail: Boolean = false) : AbstractIterator<String?>() {
        private val rest = values.iterator()
        override fun computeNext() {
            when {
                // A null from the list is handed out as a value, not taken as the end.
                rest.hasNext() -> setNext(rest.next())
                // With fail set, the call neither sets a value nor reports the end.
                !fail -> done()
            }
        }
    }

    @Test
    fun valuesComeOnceThenEndOrFailForGood() {
        val values = Values("a", null)
        assertEquals(listOf("a", null), values.asSequence().toList())
        // Once the end has been reported, next() throws.
        assertThrows(NoSuchElementException::class.java) { values.next() }

        // A computeNext that reports nothing reads as no next value once, then as failed.
        val failing = Values(fail = true)
        assertFalse(failing.hasNext())
        assertThrows(IllegalArgumentException::class.java) { failing.hasNext() }
        assertThrows(IllegalArgumentException::class.java) { failing.next() }
    }
}
