/*
 * Checks colour resolution from server text, pharmacy address formatting and relative date labels,
 * with the default locale fixed to US and the Joda default zone to UTC, both restored after each
 * test. Colour text resolves to a named colour or a hex value, and otherwise to the value returned
 * for null. Dates are written back into the server's offset format before labelling, so each label
 * depends on how far the date lies from now.
 */
package app.ui

import android.graphics.Color
import com.gardafen.members.sdk.SdkHelper
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.PharmacyStore
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Colours named by the server, pharmacy addresses, and the relative day labels of dates.
 */
@RunWith(RobolectricTestRunner::class)
class FormattingRulesTest {
    /**
     * The defaults in force before the test are captured at construction so tearDown can put them
     * back.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val locale = Locale.getDefault()
    private val zone = DateTimeZone.getDefault()

    @Before
    fun setUp() {
        SdkTracker.appContext = context
        SdkTracker.appTheme = SdkHelper()
        Locale.setDefault(Locale.US)
        DateTimeZone.setDefault(DateTimeZone.UTC)
    }

    @After
    fun tearDown() {
        Locale.setDefault(locale)
        DateTimeZone.setDefault(zone)
    }

    @Test
    fun colourNamesHexAndFallbacks() {
        // The result for null is the fallback that each unreadable colour text is compared with.
        val fallback = PulseColors.resolveColor(context, null)
        assertEquals(Color.WHITE, PulseColors.resolveColor(context, "white"))
        assertEquals(Color.YELLOW, PulseColors.resolveColor(context, "YeLLow"))
        // Fixed names must match exactly.
        assertEquals(fallback, PulseColors.resolveColor(context, "White"))
        assertEquals(Color.rgb(0x11, 0x22, 0x33), PulseColors.resolveColor(context, "0x112233"))
        // Four hex digits are not read as a colour and give the fallback.
        assertEquals(fallback, PulseColors.resolveColor(context, "0x1122"))
        // Eight digits end with the alpha.
        assertEquals(Color.argb(0x80, 0x11, 0x22, 0x33), PulseColors.parseHexColor("#11223380", 0))
        // The second argument comes back when the text holds a character that is not a hex digit.
        assertEquals(7, PulseColors.parseHexColor("#11223G", 7))
        // Fading by 0.25 leaves alpha 191: 255 times 0.75 is 191.25, kept as 191.
        assertEquals(191, Color.alpha(PulseColors.fadeColor(Color.BLACK, 0.25f)))
    }

    @Test
    fun pharmacyAddressesSkipEmptyPartsAndShortenNineDigitZips() {
        // A nine-digit zip without a hyphen is cut to its first five digits.
        assertEquals("CVS\n1 Main St\nSuite 2\nAustin, TX 78701\nPhone 555",
            formatAddress("CVS", "1 Main St", "Suite 2", "Austin", "TX", "787011234", "555"))
        // The empty second line is dropped and the null city leaves only a space before the state,
        // while a hyphenated zip is kept whole.
        assertEquals("CVS\n1 Main St\n TX 78701-1234\nPhone 555",
            formatAddress("CVS", "1 Main St", "", null, "TX", "78701-1234", "555"))

        val store = PharmacyStore().apply {
            addressLine1 = "1 Main St"; city = "Austin"; state = "TX"; stateName = "Texas"; zip = "78701"
        }
        // The flag chooses the full state name over the abbreviation; once the full name is empty,
        // the abbreviation is used.
        assertEquals("1 Main St \nAustin, Texas 78701", store.formatAddress(true))
        assertEquals("1 Main St \nAustin, TX 78701", store.formatAddress(false))
        store.stateName = ""
        assertEquals("1 Main St \nAustin, TX 78701", store.formatAddress(true))
    }

    @Test
    fun datesAreLabelledByHowLongAgoTheyWere() {
        // The date is written in the server's offset format so the formatter parses it as it would
        // a server value.
        fun label(date: DateTime) = DateLabelFormatter.formatDateString(date.toString("yyyy-MM-dd'T'HH:mm:ssZ"))
        val now = DateTime.now()
        assertEquals("Just now", label(now.minusSeconds(20)))
        assertEquals("5 minutes ago", label(now.minusMinutes(5)))
        // Sixty minutes is still counted in minutes, while 125 minutes rounds down to 2 hours.
        assertEquals("60 minutes ago", label(now.minusMinutes(60)))
        assertEquals("2 hours ago", label(now.minusMinutes(125)))
        assertEquals("Yesterday", label(now.minusHours(25)))
        val old = now.minusDays(30)
        // Thirty days back is shown as a short numeric date instead of a relative label.
        assertEquals(old.toString("MM/dd/yy"), label(old))
        // Text that is not a date gives an empty label.
        assertEquals("", DateLabelFormatter.formatDateString("last week"))

        assertEquals("02:05 PM", DateLabelFormatter.parseAndFormatDate("2024-11-15 14:05", "yyyy-MM-dd HH:mm"))
        // A text that the pattern does not read is tried as a server date.
        assertEquals("10:54 AM", DateLabelFormatter.parseAndFormatDate("2024-11-15T10:54:00+0000", "HH:mm"))
        // Text that neither the pattern nor the server format can read gives null.
        assertEquals(null, DateLabelFormatter.parseAndFormatDate("soon", "HH:mm"))
    }
}
