/*
 * Checks how the date and time fields parse the server's JSON under Robolectric. The default
 * locale is forced to US around each test so the expected "9:00 AM" strings hold, and each field
 * is built in UTC so hours compare directly. The tests cover the TimeSlotCalculator offset and
 * midnight helpers, a field's start and end, a time picker's hour list, and slots grouped by day.
 */
package app.datefield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ui.TimeSlotCalculator;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The date fields read their range and slots from the server's JSON and offer the days and times
 * that fall in it.
 */
@RunWith(RobolectricTestRunner.class)
public class DateFieldTest {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private Locale locale;

    @Before
    public void useUsLocale() {
        // The previous default is saved so restoreLocale can put it back; without that, later
        // tests in the same JVM would keep US.
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void zoneOffsetsLoseTheirColonAndMidnightStartsTheDay() {
        // Only the colon inside the zone offset is removed; a string without an offset comes back
        // unchanged.
        assertEquals("2024-03-01T10:00:00+0100", TimeSlotCalculator.removeLastColon("2024-03-01T10:00:00+01:00"));
        assertEquals("2024-03-01", TimeSlotCalculator.removeLastColon("2024-03-01"));
        // The calendar's fields are read in the zone it was made in, which has to be the zone
        // passed in.
        Calendar midnight = TimeSlotCalculator.midnight(TimeZone.getTimeZone("America/New_York"));
        assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, midnight.get(Calendar.MINUTE));
        assertEquals(0, midnight.get(Calendar.MILLISECOND));
        assertEquals("America/New_York", midnight.getTimeZone().getID());
    }

    @Test
    public void rangeIsReadWithOffsetsAndBadEndsOpenAWeek() throws Exception {
        BaseDateField field = new BaseDateField(new JSONObject()
                .put("start_date", "2024-03-01T10:00:00+01:00")
                .put("end_date", "not a date"), UTC);
        // 10:00 at +01:00 is 09:00 UTC on the same day.
        assertEquals(9, field.getStartDate().get(Calendar.HOUR_OF_DAY));
        assertEquals(1, field.getStartDate().get(Calendar.DAY_OF_MONTH));
        long weekAhead = System.currentTimeMillis() + 7L * 24 * 3600 * 1000;
        // An unparseable end_date gives one week after now, 7 × 24 × 3600 × 1000 = 604,800,000 ms
        // ahead, with one minute of slack for run time.
        assertTrue(Math.abs(field.getEndDate().getTimeInMillis() - weekAhead) < 60_000);

        // Blank dates stay at now.
        BaseDateField blank = new BaseDateField(new JSONObject(), UTC);
        assertTrue(Math.abs(blank.getEndDate().getTimeInMillis() - System.currentTimeMillis()) < 60_000);
    }

    @Test
    public void timePickerListsStepsFromFirstToLastHour() throws Exception {
        // Hours 9 to 11 at 15-minute steps.
        TimePickerField field = new TimePickerField(new JSONObject()
                .put("min_hour", 9)
                .put("max_hour", 11)
                .put("minute_increment", 15)
                .put("selections", new org.json.JSONArray()
                        .put(new JSONObject().put("placeholder", "Morning").put("name", "am"))), UTC);
        // Each selection's placeholder and name land at the same index of two parallel arrays.
        assertEquals("Morning", field.placeholders[0]);
        assertEquals("am", field.nameValues[0]);

        // A day outside the range: hours come from min_hour and max_hour, the end included.
        Calendar otherDay = new GregorianCalendar(2030, Calendar.JANUARY, 15);
        List<String> times = field.getTimeList(otherDay);
        // From 9:00 to 11:00 there are 8 quarter-hour steps plus the start, so 9 entries, the last
        // at index 8.
        assertEquals(9, times.size());
        assertEquals("9:00 AM", times.get(0));
        assertEquals("11:00 AM", times.get(8));
    }

    @Test
    public void daySlotsAreGroupedByDateInTheFieldsZone() throws Exception {
        DayTimeSlotField field = new DayTimeSlotField(new JSONObject()
                .put("time_slots", new org.json.JSONArray()
                        .put(new JSONObject()
                                .put("date", "2030-01-15")
                                .put("times", new org.json.JSONArray()
                                        .put("2030-01-15T14:30:00+0000")
                                        .put("2030-01-15T15:00:00+0000")))), UTC);
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
        // Parsing in UTC makes each Date the start of the day in the field's own zone, so it
        // matches the date of the slots.
        day.setTimeZone(UTC);
        assertTrue(field.isDateSelectable(day.parse("2030-01-15")));
        assertFalse(field.isDateSelectable(day.parse("2030-01-16")));
        assertEquals(2, field.getTimesForDay(day.parse("2030-01-15")).size());
        // Times keep their JSON order and are formatted in UTC, so 14:30 reads as "2:30 PM".
        assertEquals("2:30 PM", field.getTimesForDay(day.parse("2030-01-15")).get(0));
        // A day with no slots gives null, not an empty list.
        assertNull(field.getTimesForDay(day.parse("2030-01-16")));
    }
}
