/*
 * Parses server date strings and formats them for display, with the Joda default zone fixed to
 * America/Chicago and the locale to US, both restored after each test. parsePlusRawDate keeps the
 * offset written in the text, and parsePlusRawDateLocal moves the same instant into the default
 * zone. The formatters take a zone ID and fall back to the default zone when it is null, empty or
 * unknown.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/**
 * Dates that the server sends: read with their offset or in the device's zone, and shown in a
 * given time zone.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDateFormattingTest {
    private DateTimeZone deviceZone;
    private Locale deviceLocale;

    @Before
    public void setDeviceZone() {
        deviceZone = DateTimeZone.getDefault();
        deviceLocale = Locale.getDefault();
        DateTimeZone.setDefault(DateTimeZone.forID("America/Chicago"));
        Locale.setDefault(Locale.US);
    }

    @After
    public void restoreDeviceZone() {
        DateTimeZone.setDefault(deviceZone);
        Locale.setDefault(deviceLocale);
    }

    @Test
    public void serverDatesKeepTheirOffsetOrMoveToTheDevicesZone() {
        DateTime withOffset = SdkUtils.parsePlusRawDate("2024-11-15T10:54:00+0100");
        // +0100 becomes a fixed one-hour zone, so the hour stays as written.
        assertEquals(DateTimeZone.forOffsetHours(1), withOffset.getZone());
        assertEquals(10, withOffset.getHourOfDay());

        DateTime local = SdkUtils.parsePlusRawDateLocal("2024-11-15T10:54:00+01:00");
        assertEquals(DateTimeZone.forID("America/Chicago"), local.getZone());
        // 10:54 at +01:00 is 09:54 UTC, which is 03:54 in Chicago at its November offset of UTC-6.
        assertEquals(3, local.getHourOfDay());
        assertEquals(withOffset.getMillis(), local.getMillis());

        // Empty and null text give null rather than an exception.
        assertNull(SdkUtils.parsePlusRawDate(""));
        assertNull(SdkUtils.parsePlusRawDate(null));
        assertNull(SdkUtils.parsePlusRawDateLocal("15/11/2024"));
    }

    @Test
    public void serverDatesAreShownInTheGivenZoneOrTheDevicesOne() {
        String raw = "2024-11-15T23:30:00Z";
        // 23:30 UTC is 17:30 in Chicago (UTC-6) and 08:30 the next day in Tokyo (UTC+9).
        assertEquals("Nov 15, 2024 at 5:30 PM", SdkUtils.formatDateTimeDefault(null, raw));
        assertEquals("Nov 16, 2024 at 8:30 AM", SdkUtils.formatDateTimeDefault("Asia/Tokyo", raw));
        // An unknown zone falls back to the device's.
        assertEquals("Nov 15, 2024 at 5:30 PM", SdkUtils.formatDateTimeDefault("Mars/Olympus", raw));
        assertEquals("11/16/24", SdkUtils.formatDateShort("Asia/Tokyo", raw));
        assertEquals("11/15/24", SdkUtils.formatDateShort("", raw));
        // Unparseable text gives an empty string, not null.
        assertEquals("", SdkUtils.formatDateShort(null, "yesterday"));
    }
}
