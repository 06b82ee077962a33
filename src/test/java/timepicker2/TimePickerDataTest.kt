/*
 * Tests how TimePickerData.fromJson turns the min_hour, max_hour and value texts into
 * TimePickerFormat values, including empty or null limits, how the day-time suffix is read, and
 * when isSameDayTime holds. It also checks the hour wheel index that TimePickerFormat derives from
 * its hour, and how setCurrentTimeValues rewrites a format.
 */
package timepicker2

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The limits of the time picker field ("time_picker" in the field's data): "hours.minutes.AM|PM"
 * texts for the earliest and latest time and the first value.
 */
@RunWith(RobolectricTestRunner::class)
class TimePickerDataTest {

    @Test
    fun limitsAndValueAreRead() {
        val data = TimePickerData.fromJson(
            JSONObject("""{"min_hour": "7.30.AM", "max_hour": "9.15.PM", "value": "12.00.PM"}""")
        )
        assertEquals(TimePickerFormat("7", "30", TimePickerFormat.DayTime.AM), data.minTime)
        assertEquals(TimePickerFormat("9", "15", TimePickerFormat.DayTime.PM), data.maxTime)
        assertEquals(TimePickerFormat("12", "00", TimePickerFormat.DayTime.PM), data.initialValue)
        assertTrue(data.isThereMinTime)
        assertTrue(data.isThereMaxTime)
        assertFalse(data.isSameDayTime)
    }

    @Test
    fun missingOrNullLimitsAreNoLimits() {
        // An empty string and a JSON null both leave a limit null, a missing value key leaves
        // initialValue null, and with no limits isSameDayTime is false.
        val data = TimePickerData.fromJson(JSONObject("""{"min_hour": "", "max_hour": null}"""))
        assertNull(data.minTime)
        assertNull(data.maxTime)
        assertNull(data.initialValue)
        assertFalse(data.isThereMinTime)
        assertFalse(data.isSameDayTime)
    }

    @Test
    fun anySuffixButAmIsPm() {
        // The suffix check is case-sensitive, so lowercase am is read as PM; both limits are then
        // PM and isSameDayTime is true.
        val data = TimePickerData.fromJson(JSONObject("""{"min_hour": "8.00.am", "max_hour": "10.00.PM"}"""))
        assertEquals(TimePickerFormat.DayTime.PM, data.minTime!!.dayTime)
        assertTrue(data.isSameDayTime)
    }

    @Test
    fun twelveHasNoWheelIndexOfItsOwn() {
        // The index is the hour minus one, so 1 gives 0 and 11 gives 10, which leaves 12 at -1.
        assertEquals(-1, TimePickerFormat("12", "00", TimePickerFormat.DayTime.AM).hourIndex)
        assertEquals(0, TimePickerFormat("1", "00", TimePickerFormat.DayTime.AM).hourIndex)
        assertEquals(10, TimePickerFormat("11", "45", TimePickerFormat.DayTime.PM).hourIndex)
    }

    @Test
    fun pickedTimeIsKeptAsAmOnlyForAm() {
        // setCurrentTimeValues changes the format in place, so the test works on a copy and leaves
        // defaultValue as it was.
        val format = TimePickerFormat.defaultValue.copy()
        format.setCurrentTimeValues("4", "15", "PM")
        assertEquals(TimePickerFormat("4", "15", TimePickerFormat.DayTime.PM), format)
        format.setCurrentTimeValues("4", "15", "AM")
        assertEquals(TimePickerFormat.DayTime.AM, format.dayTime)
    }
}
