package fieldvalidation

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.Phonenumber

/**
 * The number reduced to what makes it the number: its calling code and national number (with
 * any leading zero of it), without the text it was typed as, an extension or carrier codes.
 */
internal fun normalize(number: Phonenumber.PhoneNumber): Phonenumber.PhoneNumber =
    Phonenumber.PhoneNumber()
        .setCountryCode(number.countryCode)
        .setNationalNumber(number.nationalNumber)
        .setItalianLeadingZero(number.isItalianLeadingZero)
        .setNumberOfLeadingZeros(number.numberOfLeadingZeros)

/**
 * Whether [number] is a valid number of the region [regionCode] (e.g. "CA"), not just of the
 * calling code that the region shares with others.
 */
internal fun isValidNumber(phoneUtil: PhoneNumberUtil, number: Phonenumber.PhoneNumber, regionCode: String): Boolean =
    phoneUtil.isValidNumberForRegion(number, regionCode)
