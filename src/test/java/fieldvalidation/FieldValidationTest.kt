/*
 * Builds FormFieldView instances from FormField definitions in a MainActivity2 under Robolectric.
 * It checks isFieldValid and getValidationError for each kind of option, phone formatting, and
 * which input container a set of options chooses. The params and the "field_data" JSON are both
 * read from the same FormField the view was built from, so changes made after construction still
 * reach validation. Dates that depend on today are built from LocalDate.now(), so those tests hold
 * on any day.
 */
package fieldvalidation

import app.ui.util.formatPhone
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.SdkHelper
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormFieldView
import org.joda.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The checks that a field's options ("JalriRaOption…") apply to its text, and the message shown
 * when one fails.
 */
@RunWith(RobolectricTestRunner::class)
class FieldValidationTest {
    private lateinit var activity: MainActivity2

    @Before
    fun setUp() {
        // The shared tracker gets its context, theme and fonts before any view is created. The
        // activity is built but never created.
        SdkTracker.appContext = RuntimeEnvironment.getApplication()
        SdkTracker.appTheme = SdkHelper()
        SdkTracker.loadFonts()
        activity = Robolectric.buildActivity(MainActivity2::class.java).get()
    }

    /**
     * A plain text field named "f". Each test adds its own params, options or data.
     */
    private fun field(): FormField = FormField().apply {
        name = "f"
        type = "formTextField"
    }

    /** Options and data are given after the text, so that the input masks they set leave it as it is. */
    private fun view(text: String, vararg params: String, data: JSONObject? = null): FormFieldView {
        val field = field()
        return FormFieldView.createFromField(activity, field, null).apply {
            setTextValue(text)
            field.params = arrayListOf(*params)
            // The length, regex, phone-pattern and date-range checks all read their settings from
            // this "field_data" entry.
            data?.let { field.data["field_data"] = it }
        }
    }

    private fun valid(text: String, vararg params: String, data: JSONObject? = null) =
        view(text, *params, data = data).isFieldValid()

    @Test
    fun lockedViewOnlyDisabledAndOptionalEmptyFieldsPassAnyOtherEmptyOneFails() {
        // A locked or view-only option, or a disabled view, passes even with text that fails the
        // email check. With no options, empty text fails and any other text passes.
        assertTrue(valid("x", "JalriRaOptionLocked", "JalriRaOptionEmail"))
        assertTrue(valid("x", "JalriRaOptionViewOnly", "JalriRaOptionEmail"))
        assertTrue(view("x", "JalriRaOptionEmail").apply { isEnabled = false }.isFieldValid())
        assertFalse(valid(""))
        assertTrue(valid("anything"))
    }

    @Test
    fun formatOptionsCheckTheirPatterns() {
        // Zip accepts five digits, or five digits plus four after a hyphen, but not four digits.
        // Month accepts "00" but not "13", and year accepts 2031 but not 1999. Email needs a dot
        // in the domain. The card number fails when only its last digit changes.
        assertTrue(valid("78701", "JalriRaOptionZipCode"))
        assertTrue(valid("78701-1234", "JalriRaOptionZipCode"))
        assertFalse(valid("7870", "JalriRaOptionZipCode"))
        assertTrue(valid("00", "JalriRaOptionMonth"))
        assertFalse(valid("13", "JalriRaOptionMonth"))
        assertTrue(valid("2031", "JalriRaOptionYear"))
        assertFalse(valid("1999", "JalriRaOptionYear"))
        assertTrue(valid("a@b.co", "JalriRaOptionEmail"))
        assertFalse(valid("a@b", "JalriRaOptionEmail"))
        assertTrue(valid("4111111111111111", "JalriRaOptionCreditCard"))
        assertFalse(valid("4111111111111112", "JalriRaOptionCreditCard"))
        // Options combine: a good zip with a bad email fails.
        assertFalse(valid("78701", "JalriRaOptionZipCode", "JalriRaOptionEmail"))
    }

    @Test
    fun datesOfBirthFollowTheUsOrInternationalOrder() {
        // Without the international option the order is month/day/year, so 31/12/1990 fails; with
        // it, day/month/year is read. A year of 1890 fails even in the right order.
        assertTrue(valid("12/31/1990", "JalriRaOptionDateOfBirth"))
        assertFalse(valid("31/12/1990", "JalriRaOptionDateOfBirth"))
        assertTrue(valid("31/12/1990", "JalriRaOptionDateOfBirth", "JalriRaOptionInternationalFormat"))
        assertFalse(valid("12/31/1890", "JalriRaOptionDateOfBirth"))
    }

    @Test
    fun cardExpiryRejectsPastMonthsAndYears() {
        // Expiry is MM/YY built from today: this month and a year ahead pass, a year back fails,
        // and "13/40" and the single-digit "1/40" fail. The month-back check runs only from
        // February on, so it stays within the current year.
        val now = LocalDate.now()
        fun mmyy(date: LocalDate) = "%02d/%02d".format(date.monthOfYear, date.year % 100)
        assertTrue(valid(mmyy(now), "JalriRaOptionCreditCardExpDate"))
        assertTrue(valid(mmyy(now.plusYears(1)), "JalriRaOptionCreditCardExpDate"))
        assertFalse(valid(mmyy(now.minusYears(1)), "JalriRaOptionCreditCardExpDate"))
        if (now.monthOfYear > 1) assertFalse(valid(mmyy(now.minusMonths(1)), "JalriRaOptionCreditCardExpDate"))
        assertFalse(valid("13/40", "JalriRaOptionCreditCardExpDate"))
        assertFalse(valid("1/40", "JalriRaOptionCreditCardExpDate"))
    }

    @Test
    fun phoneNumbersMatchTheFieldsPatternOrTheUsOneAndOverrideEarlierChecks() {
        // With no field pattern, the US form "(512) 555-0100" passes and the dashed one fails. A
        // phonePattern in the field data replaces that rule; here it is four pairs of digits.
        assertTrue(valid("(512) 555-0100", "JalriRaOptionPhoneNumber"))
        assertFalse(valid("512-555-0100", "JalriRaOptionPhoneNumber"))
        assertTrue(valid("06 12 34 56", "JalriRaOptionPhoneNumber",
            data = JSONObject().put("phonePattern", "^\\d{2}( \\d{2}){3}$")))
        // The phone result replaces a failed zip check.
        assertTrue(valid("(512) 555-0100", "JalriRaOptionZipCode", "JalriRaOptionPhoneNumber"))

        // Typing an eleventh digit is refused rather than cutting the number short.
        assertEquals("(512) 555-0100", "5125550100".formatPhone(field()))
        assertNull("51255501001".formatPhone(field()))

        // The error names the expected format: the US form by default, pairs of digits with the
        // international option.
        assertEquals("Expected format (000) 000-0000.", view("1", "JalriRaOptionPhoneNumber").getValidationError())
        assertEquals("Expected format 00 00 00 00.",
            view("1", "JalriRaOptionPhoneNumber", "JalriRaOptionPhoneInternationalFormat").getValidationError())
    }

    @Test
    fun lengthsAndRegexesComeFromTheFieldData() {
        // min_length 2 and max_length 4 are inclusive: four letters pass, while five letters or
        // one letter fail.
        val lengths = JSONObject().put("min_length", 2).put("max_length", 4)
        assertTrue(valid("abcd", "JalriRaOptionShowCharacterCounter", data = lengths))
        assertFalse(valid("abcde", "JalriRaOptionShowCharacterCounter", data = lengths))
        assertFalse(valid("a", "JalriRaOptionShowCharacterCounter", data = lengths))

        // Each rule has a type, a pattern and an error. A find rule must match and an inverse_find
        // rule must not. The failing rule's error is what getValidationError returns: "Capitals
        // only" for lower case, "No X" for AXB.
        val regex = JSONObject().put("regex_validation", org.json.JSONArray()
            .put(JSONObject().put("type", "find").put("pattern", "^[A-Z]+$").put("error", "Capitals only"))
            .put(JSONObject().put("type", "inverse_find").put("pattern", "X").put("error", "No X")))
        fun error(text: String) = view(text, "JalriRaOptionRegexValidation", data = regex).getValidationError()
        assertTrue(valid("ABC", "JalriRaOptionRegexValidation", data = regex))
        assertEquals("Capitals only", error("abc"))
        assertEquals("No X", error("AXB"))
        assertFalse(valid("AXB", "JalriRaOptionRegexValidation", data = regex))
    }

    @Test
    fun aDateOfBirthNeedsAFourDigitYearOnceBothSlashesAreTyped() {
        fun error(text: String) = view(text, "JalriRaOptionDateOfBirth").getValidationError()
        // Once both slashes are typed, an empty year and a two-digit year are each reported. With
        // only one slash, nothing is reported yet.
        assertEquals("Year is missing", error("01/02/"))
        assertEquals("Year must have 4 digits", error("01/02/19"))
        assertNull(error("01/02"))
    }

    @Test
    fun dateRangesBoundTheAgeInYears() {
        // The bounds are day counts, 18 * 365 = 6570 and 100 * 365. One day short of 18 years is
        // still more than 6570 days, yet it fails as too young, so the check compares whole years
        // of age.
        val range = JSONObject().put("date_range_validation", JSONObject()
            .put("lower", 18 * 365).put("lower_error", "Too young")
            .put("upper", 100 * 365).put("upper_error", "Too old")
            .put("invalid_date_error", "No such day"))
        val now = LocalDate.now()
        fun error(date: String) = view(date, "JalriRaOptionDateRangeValidation", data = range).getValidationError()
        fun us(date: LocalDate) = date.toString("MM/dd/yyyy")
        assertNull(error(us(now.minusYears(18))))
        assertEquals("Too young", error(us(now.minusYears(18).plusDays(1))))
        assertEquals("Too old", error(us(now.minusYears(100))))
        // April has 30 days, so 04/31 gets the invalid-date error and also makes isFieldValid
        // false. "4 May 1990", in another layout, gets no error.
        assertEquals("No such day", error("04/31/1990"))
        assertNull(error("4 May 1990"))
        assertFalse(valid("04/31/1990", "JalriRaOptionDateRangeValidation", data = range))
    }

    @Test
    fun countryPhoneNumbersMustBelongToThePickedCountry() {
        // The first country of the list is the one picked.
        fun phone(country: String, number: String): FormFieldView {
            // Each field offers the given country and MX, both with value "1", and the number is
            // typed with +1 in front.
            val field = field().apply {
                params = arrayListOf("JalriRaOptionCountryPhoneNumber")
                options = listOf(country, "MX").map { code ->
                    com.gardafen.members.sdk.data.FieldOption().apply { name = code; value = "1"; text = code }
                }
            }
            return FormFieldView.createFromField(activity, field, null).apply { setTextValue("+1 $number") }
        }
        // 506 234 5678 passes for CA but fails for US, and the seven-digit 506 234 fails for CA.
        assertTrue(phone("CA", "506 234 5678").isFieldValid())
        // The number shares the calling code 1 but is Canadian.
        assertFalse(phone("US", "506 234 5678").isFieldValid())
        assertFalse(phone("CA", "506 234").isFieldValid())
    }

    @Test
    fun fieldsGetTheInputOfTheirFirstMatchingOption() {
        // Gives the simple class name of the input container the view built.
        fun container(vararg params: String, options: Int = 0) = FormFieldView.createFromField(activity, field().apply {
            this.params = arrayListOf(*params)
            this.options = List(options) { com.gardafen.members.sdk.data.FieldOption().apply { text = "o$it"; name = "US"; value = "1" } }
        }, null).formContainer.javaClass.simpleName
        // The country-phone param with one option gives PhoneFieldView, and the text-area param
        // with one option gives DropDownField2. Text area plus credit card with no options gives
        // TextAreaFieldContainer, and email alone gives TextInputFieldView.
        assertEquals("PhoneFieldView", container("JalriRaOptionCountryPhoneNumber", options = 1))
        assertEquals("DropDownField2", container("JalriRaOptionTextArea", options = 1))
        assertEquals("TextAreaFieldContainer", container("JalriRaOptionTextArea", "JalriRaOptionCreditCard"))
        assertEquals("TextInputFieldView", container("JalriRaOptionEmail"))
        // An empty title falls back to "Please Describe", and a non-empty title is used as given.
        assertEquals("Please Describe", TextFieldFactory.createAdditionalValueField("x", "").title)
        assertEquals("Which one?", TextFieldFactory.createAdditionalValueField("x", "Which one?").title)
    }
}
