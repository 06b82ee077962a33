/*
 * Validates the text of a FormFieldView against the option flags listed in its field.params, using
 * Kotlin extension functions. getValidationError returns a user-facing message for the first
 * option that applies, and isFieldValid combines a chain of per-option checks into one boolean.
 * Both call checkDateRange, which parses the text with the field's date format. It then compares
 * the date against limits in the date_range_validation object inside the field_data JSON. Neither
 * function changes the view; each run reads field, text, fieldValue and formContainer afresh.
 */
@file:JvmName("FieldValidatorKt")

package fieldvalidation

import android.text.TextUtils
import android.util.Patterns
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.form.text.field.container.BaseTextField
import com.gardafen.members.sdk.views.form.text.field.container.CountryPhoneTextField
import com.gardafen.members.sdk.views.form.text.field.container.FieldTextContract
import app.ui.util.localizeOrFormat
import app.ui.util.validateRegex
import org.joda.time.Days
import org.joda.time.IllegalFieldValueException
import org.joda.time.LocalDate
import org.joda.time.Years
import org.joda.time.format.DateTimeFormat
import org.json.JSONObject
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import app.ui.CardValidator
import app.ui.SdkUtils
import app.ui.getDateFormat
import app.ui.getMaxLength
import app.ui.getMinLength
import app.ui.logInfo

/**
 * Returns whether the date is valid, paired with an optional error message. A parse failure and a
 * range failure both give false, but only some failures carry a message.
 */
private fun FormFieldView.checkDateRange(): Pair<Boolean, String?> {
    // Only an IllegalFieldValueException whose upper bound is 28, 29 or 30 gives a value. Bounds
    // such as 12 (month) or 31 are filtered out, so only a day past the end of a short month
    // counts here.
    fun Exception.invalidDayOfMonth(): Int? {
        return if (this is IllegalFieldValueException) {
            getUpperBound().toInt().takeIf { it in 28..30 }
        } else null
    }

    val yearsBetween: Int
    val userDate: LocalDate
    val localDate: LocalDate
    // When field_data or date_range_validation is absent, a parsable date passes with no range
    // limits.
    val dateRangeOption = (field.data["field_data"] as? JSONObject)?.optJSONObject("date_range_validation")
    try {
        val df = DateTimeFormat.forPattern(field.getDateFormat())
        // The parse throws on text that doesn't fit the pattern; the catch below turns that into a
        // failed result.
        userDate = df.parseDateTime(text).toLocalDate()
        localDate = LocalDate.now()
        // Counts whole completed years, so a date in the future gives zero or a negative count.
        yearsBetween = Years.yearsBetween(userDate, localDate).years
    } catch (exc: Exception) {
        // A message is returned only when invalid_date_error is configured and the failure is a
        // day overflow; every other parse failure returns false with no message.
        return if (dateRangeOption == null || !dateRangeOption.has("invalid_date_error") || exc.invalidDayOfMonth() == null) {
            // invalid date without a message
            false to null
        } else {
            // day does not exist in the given month
            false to dateRangeOption.optString("invalid_date_error")
        }
    }

    // the range is compared in whole years counted as 365 days
    val daysBetween = yearsBetween * 365
    // Example: a date 18 years and 200 days ago gives yearsBetween 18, so daysBetween is 6570. A
    // lower limit of 6570 passes, and 6571 fails.
    if (dateRangeOption == null) {
        return true to null
    }
    if (dateRangeOption.has("lower") && daysBetween < dateRangeOption.optInt("lower")) {
        return false to dateRangeOption.optString("lower_error")
    }
    // The upper limit is exclusive: daysBetween equal to upper already fails.
    if (dateRangeOption.has("upper") && daysBetween >= dateRangeOption.optInt("upper")) {
        return false to dateRangeOption.optString("upper_error")
    }
    // Only reached when a range option exists. The day count is negative when the entered date is
    // after today.
    if (field?.params?.contains("JalriRaOptionPastDate") == true
        && Days.daysBetween(userDate, localDate).isLessThan(Days.ZERO)
    ) {
        return if (dateRangeOption.has("future_date_error")) {
            false to dateRangeOption.optString("future_date_error")
        } else {
            false to null
        }
    }

    return true to null
}

/**
 * The order of checks decides which message wins. The regex and async options return at once, so
 * the date-of-birth, date-range and phone checks below never run for them.
 */
fun FormFieldView.getValidationError(): String? {

    // The format sample shown depends on whether the international-format option is set.
    fun getPhoneFormatError(): String {
        return if (field?.params?.contains("JalriRaOptionPhoneInternationalFormat") == true) {
            localizeOrFormat("Expected format %s.", "00 00 00 00")
        } else {
            localizeOrFormat("Expected format %s.", "(000) 000-0000")
        }
    }

    fun getDateRangeError(): String? {
        val dateCheck = checkDateRange()
        if (!dateCheck.first) {
            return dateCheck.second
        }
        return null
    }

    // Returns null when the container is not a BaseTextField, so no message is shown.
    fun getAsyncValidationError(): String? {
        val fieldContainer = formContainer as? BaseTextField
        return fieldContainer?.asyncValidationError
    }

    if (isEditable()) {
        return null
    } else if (field?.params?.contains("JalriRaOptionRegexValidation") == true) {
        return field.validateRegex(text).second
    } else if (field?.params?.contains("JalriRaOptionAsyncValidation") == true) {
        return getAsyncValidationError()
    }

    val currentText = fieldValue

    // The year is the part after the last slash. For example, "01/02/" gives an empty year ("Year
    // is missing"), and "01/02/19" gives a 2-character year ("Year must have 4 digits").
    if (field?.params?.contains("JalriRaOptionDateOfBirth") == true &&
        SdkUtils.countOccurrences(currentText, "/") == 2) {
        val finalDelim = currentText?.lastIndexOf("/")
        val yearString = if (finalDelim != null) currentText?.substring(finalDelim + 1) else null
        if (yearString.isNullOrEmpty()) {
            return SdkTracker.appTheme.localize("Year is missing")
        } else if (yearString.trim().length != 4) {
            return SdkTracker.appTheme.localize("Year must have 4 digits")
        }
    }

    // The date-range message takes precedence over the phone message when both options are set.
    if (field?.params?.contains("JalriRaOptionDateRangeValidation") == true) {
        return getDateRangeError()
    } else if (field?.params?.contains("JalriRaOptionPhoneNumber") == true) {
        return getPhoneFormatError()
    }
    return null
}

/**
 * Locked, view-only, disabled, and empty-with-bypass fields all pass before any check runs.
 * Otherwise the credit-card result is the starting value, each option's check is applied, and the
 * text must also be non-empty.
 */
fun FormFieldView.isFieldValid(): Boolean {

    fun isCardExpiryValid(): Boolean {
        // The pattern guarantees an MM/YY shape, so the fixed substrings below always hold two
        // digits.
        val monthYearPattern = "(?:0[1-9]|1[0-2])/[0-9]{2}".toPattern()
        if (!monthYearPattern.matcher(text).matches()) {
            return false
        }
        val month = text.substring(0, 2).toIntOrNull()
        if (month == null) {
            return false
        }
        val year = text.substring(3,5).toIntOrNull()
        if (year == null) {
            return false
        } else {
            val currentDate = LocalDate.now()
            // Two-digit year, for example 2025 becomes 25.
            val currentYear = currentDate.year.toString().takeLast(2).toInt()
            val currentMonth = currentDate.monthOfYear
            // In the current year, a card expires only if its month is earlier: in month 6, 05/25
            // fails and 06/25 passes. Any earlier two-digit year fails, for example 12/24.
            val isExpired = if (year == currentYear) {
                month < currentMonth
            } else {
                year <= currentYear || month > 12
            }
            if (isExpired) {
                return false
            }
        }
        return true
    }
    fun isDateOfBirthValid(): Boolean {
        // International format is DD?MM?YYYY, otherwise MM?DD?YYYY. The separator may be -, space,
        // / or ., and the year must fall in 1900–2099. Day 31 is accepted in any month.
        val dateOfBirthPattern = if (field?.params?.contains("JalriRaOptionInternationalFormat") == true) {
            "^(0[1-9]|[12][0-9]|3[01])[- \\/.](0[1-9]|1[012])[- \\/.](19|20)\\d\\d$"
        } else {
            "^(0[1-9]|1[012])[- \\/.](0[1-9]|[12][0-9]|3[01])[- \\/.](19|20)\\d\\d$"
        }.toPattern()
        return dateOfBirthPattern.matcher(text).matches()
    }

    fun isPhoneNumberValid(): Boolean {
        // An empty or missing phonePattern falls back to the "(123) 456-7890" style pattern.
        val pattern = (field.data["field_data"] as? JSONObject)?.optString("phonePattern")
                ?.takeIf { it.isNotEmpty() } ?: "^\\([1-9][0-9]{2}\\)\\s[0-9]{3}-[0-9]{4}$"
        logInfo ("Phone pattern$pattern")
        val phPattern = pattern.toPattern()
        return phPattern.matcher(text).matches()
    }

    /**
     * an email is valid if it has an [android.util.Patterns.EMAIL_ADDRESS] pattern
     * @return true if it does
     */
    fun isEmailValid(): Boolean {
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches()
    }

    fun isZipCodeValid(): Boolean {
        val zipPattern = "^\\d{5}$|^\\d{5}-\\d{4}$".toPattern()
        return zipPattern.matcher(text).matches()
    }

    fun isMonthValid(): Boolean {
        val monthPattern = "^(00|01|02|03|04|05|06|07|08|09|10|11|12)$"
                .toPattern()
        return monthPattern.matcher(text).matches()
    }

    fun isYearValid(): Boolean {
        // Accepts only four-digit years from 2000 to 2999.
        val yearPattern = "^2[0-9]{3}$".toPattern()
        return yearPattern.matcher(text).matches()
    }

    fun isTextLengthValid(): Boolean {
        // A container that is not a FieldTextContract always fails. With no maxLen, only the
        // minimum applies.
        val form = formContainer as? FieldTextContract ?: return false
        val minLen = form.minLen ?: 0
        val maxLen = form.maxLen
        val actualLen = text.length
        return if (maxLen != null) {
            minLen <= actualLen && actualLen <= maxLen
        } else {
            actualLen >= minLen
        }
    }

    fun isPhoneNumberInCountry(text: String): Boolean {
        return try {
            // The selected country's name is used as the region for parsing. A missing country
            // returns false, and any parse exception also yields false.
            val countryCode = (formContainer as? CountryPhoneTextField)?.selectedCountry?.name ?: return false
            val phoneUtil = PhoneNumberUtil.createInstance(context)
            val phoneNumber = phoneUtil.parse(text, countryCode)

            return isValidNumber(phoneUtil, normalize(phoneNumber), countryCode)
        } catch (e: Exception) {
            false
        }
    }

    fun isCountryPhoneValid(): Boolean {
        // An empty value is accepted only when bypassIsValid is set and fieldValue is null.
        val emptyAllowedAndEmpty = (bypassIsValid && fieldValue == null)
        val numberIsValid = (fieldValue != null && isPhoneNumberInCountry(text))
        return emptyAllowedAndEmpty || numberIsValid
    }

    fun isAsyncValid(): Boolean {
        val fieldContainer = formContainer as? BaseTextField
        return fieldContainer?.asyncValidationError == null
    }

    fun isDateRangeValid(): Boolean {
        return checkDateRange().first
    }

    fun isLengthInRange(): Boolean {
        val fieldLen = text.length
        val min = field.getMinLength() ?: 0
        // Missing limits default to 0 and Int.MAX_VALUE, so a field with neither limit always
        // passes.
        val max = field.getMaxLength() ?: Int.MAX_VALUE
        return min <= fieldLen && fieldLen <= max
    }

    if (field?.params?.contains("JalriRaOptionLocked") == true) {
        return true
    } else if (field?.params?.contains("JalriRaOptionViewOnly") == true ) {
        return true
    } else if (!isEnabled) {
        return true
    } else if (bypassIsValid && text.isEmpty()) {
        return true
    }
    var isValid = if (field?.params?.contains("JalriRaOptionCreditCard") == true) {
        CardValidator.isValid(text)
    } else { true}
    val params = field?.params
    if (params?.contains("JalriRaOptionYear") == true) {
        isValid = isValid && isYearValid()
    }
    if (params?.contains("JalriRaOptionMonth") == true) {
        isValid = isValid && isMonthValid()
    }
    if (params?.contains("JalriRaOptionEmail") == true) {
        isValid = isValid && isEmailValid()
    }
    if (params?.contains("JalriRaOptionZipCode") == true) {
        isValid = isValid && isZipCodeValid()
    }
    if (params?.contains("JalriRaOptionDateOfBirth") == true) {
        isValid = isValid && isDateOfBirthValid()
    }
    if (params?.contains("JalriRaOptionPhoneNumber") == true) {
        // The phone and text-area options assign instead of combining with &&. Their result
        // therefore replaces any earlier card, year, month, email, zip or date-of-birth outcome,
        // while later checks still combine.
        isValid = isPhoneNumberValid()
    }
    if (params?.contains("JalriRaOptionTextArea") == true) {
        isValid = isTextLengthValid()
    }
    if (params?.contains("JalriRaOptionCreditCardExpDate") == true) {
        isValid = isValid && isCardExpiryValid()
    }
    if (params?.contains("JalriRaOptionAsyncValidation") == true) {
        isValid = isValid && isAsyncValid()
    }
    if (params?.contains("JalriRaOptionRegexValidation") == true) {
        isValid = isValid && field.validateRegex(text).first
    }
    if (params?.contains("JalriRaOptionDateRangeValidation") == true) {
        isValid = isValid && isDateRangeValid()
    }
    if (params?.contains("JalriRaOptionShowCharacterCounter") == true) {
        isValid = isValid && isLengthInRange()
    }

    if (params?.contains("JalriRaOptionCountryPhoneNumber") == true) {
        isValid = isValid && isCountryPhoneValid()
    }

    // Empty text is invalid here, since the only way an empty field passes is the bypass return
    // above.
    return text.isNotEmpty() && isValid
}
