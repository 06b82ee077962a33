/*
 * Checks three rules under Robolectric. The first is how a brace-wrapped text of four numbers
 * becomes the sides of a Padding. The second is how the hour, minute and AM/PM value lists map
 * positions to texts and back. The third is how a WheelPicker bounded by minIndex and maxIndex
 * limits both the texts it shows and the values it accepts. Each test builds its own objects, so
 * no state passes between them.
 */
package com.gardafen.members.sdk.views

import com.gardafen.members.sdk.views.timepicker.base.WheelPicker
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pickervalues.DayTimeValues
import pickervalues.HourValues
import pickervalues.MinuteValues

/**
 * Rules that the field views hold: the padding a field names, the texts of the time wheels and
 * the limits of a wheel.
 */
@RunWith(RobolectricTestRunner::class)
class FieldViewRulesTest {

    @Test
    fun paddingIsReadTopLeftBottomRight() {
        // The numbers are read in the order top, left, bottom, right, which is not the CSS
        // top-right-bottom-left order. The asserted horizontal of 14 equals the mean of left and
        // right: (16 + 12) / 2. Here toCssString gives back the input text unchanged.
        val padding = Padding("{8,16,4,12}")
        assertEquals(8f, padding.top)
        assertEquals(16f, padding.left)
        assertEquals(4f, padding.bottom)
        assertEquals(12f, padding.right)
        assertEquals(14f, padding.horizontal)
        assertEquals("{8,16,4,12}", padding.toCssString())
    }

    @Test
    fun malformedPaddingLeavesEverySideAtZero() {
        // Three numbers, letters in place of numbers, or no text at all each produce a Padding
        // with all four sides at 0 instead of an exception.
        for (text in listOf("{1,2,3}", "{a,b,c,d}", "")) {
            val padding = Padding(text)
            assertEquals(0f, padding.top)
            assertEquals(0f, padding.left)
            assertEquals(0f, padding.bottom)
            assertEquals(0f, padding.right)
        }
    }

    @Test
    fun hourWheelWrapsSoNoonComesBeforeOne() {
        val hours = HourValues()
        // Index 0 is "1" and index 11 is "12", and index -1 wraps to the last entry, "12".
        // getIndex returns -1 for a text that is not in the list, such as "13" or "60". Minutes
        // are written with two digits, so 5 gives "05", and "PM" sits at index 1.
        assertEquals("1", hours.getValue(0))
        assertEquals("12", hours.getValue(11))
        assertEquals("12", hours.getValue(-1))
        assertEquals(11, hours.getIndex("12"))
        assertEquals(-1, hours.getIndex("13"))
        assertEquals("05", MinuteValues().getValue(5))
        assertEquals(-1, MinuteValues().getIndex("60"))
        assertEquals(1, DayTimeValues().getIndex("PM"))
    }

    @Test
    fun wheelShowsOnlyTheTextsWithinItsLimits() {
        // The limits are set before the adapter, and the displayed texts cover indexes -1 to 2
        // inclusive. That gives four texts: the wrapped "12" first, then "1", "2" and "3".
        val wheel = WheelPicker(RuntimeEnvironment.getApplication())
        wheel.minIndex = -1
        wheel.maxIndex = 2
        wheel.setAdapter(HourValues())
        assertArrayEquals(arrayOf("12", "1", "2", "3"), wheel.displayedValues)

        wheel.setValue("2")
        assertEquals("2", wheel.currentValue)
        // A text outside the limits leaves the wheel where it was.
        wheel.setValue("7")
        assertEquals("2", wheel.currentValue)

        // After new limits, refresh() rebuilds the texts for indexes 5 to 8, which are "6" to "9".
        // "7" now lies inside the limits and is accepted.
        wheel.minIndex = 5
        wheel.maxIndex = 8
        wheel.refresh()
        assertArrayEquals(arrayOf("6", "7", "8", "9"), wheel.displayedValues)
        wheel.setValue("7")
        assertEquals("7", wheel.currentValue)
    }
}
