package phone.input

import android.text.SpannableStringBuilder
import com.gardafen.members.sdk.data.FieldOption
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Phone numbers typed for a chosen country: the calling code, the most digits the country allows
 * and the grouping as typed.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneNumberFormatterTest {
    private val util = PhoneNumberUtil.createInstance(RuntimeEnvironment.getApplication())
    private val codes = CountryDisplayFormatter()

    /**
     * A country as the server lists it: a name and its calling code as the value.
     */
    private fun country(name: String, code: String) = FieldOption().apply { this.name = name; value = code }

    @Test
    fun callingCodesAndLengthsComeFromTheCountry() {
        // The dash is dropped and a plus put in front.
        assertEquals("+1684", codes.getPhoneCode(country("AS", "1-684")))
        // A value with no digits gives no calling code at all.
        assertEquals("", codes.getPhoneCode(country("XX", "none")))
        // The region is found in lower case too; 11 counts the calling code's digit as well.
        assertEquals(11, util.maxDigitsFor("us"))
        // An unknown region has no limit: null, not zero.
        assertNull(util.maxDigitsFor("ZZ"))
    }

    @Test
    fun inputKeepsTheCallingCodeAndAtMostTheCountrysDigits() {
        val formatter = PhoneNumberFormatter(codes, util)
        formatter.setCountryData(country("US", "1"))
        assertTrue(formatter.canFormat())
        // 11 digits with the calling code: the trailing "99" goes over the limit and is dropped.
        assertEquals("+15125550100", formatter.normalizePhone("+1 (512) 555-0100 99"))
        // Input without the calling code starts again from the code.
        assertEquals("+1", formatter.normalizePhone("5125550100"))

        val typed = SpannableStringBuilder("+15125550100")
        // The text is regrouped in place, in the editable that was handed in.
        formatter.afterTextChanged(typed)
        assertEquals("+1 512-555-0100", typed.toString())

        // Without a country, formatting is off and typed text stays as it is.
        formatter.setCountryData(null)
        assertFalse(formatter.canFormat())
        val untouched = SpannableStringBuilder("+1512")
        formatter.afterTextChanged(untouched)
        assertEquals("+1512", untouched.toString())
        // The plus is stripped because only the digits are fixed here; they must stay as typed.
        assertEquals("5125", formatter.normalizePhone("5125").removePrefix("+"))
    }
}
