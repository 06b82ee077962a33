package phone.input

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

/**
 * The most digits that a phone number of the region [regionCode] (e.g. "US") has, calling code
 * included, taken from the region's example number; null when the region is unknown.
 */
fun PhoneNumberUtil.maxDigitsFor(regionCode: String): Int? {
    val example = getExampleNumber(regionCode.uppercase()) ?: return null
    // Counts the digits of both parts, e.g. calling code "1" and a ten-digit national number give
    // 11.
    return example.countryCode.toString().length + getNationalSignificantNumber(example).length
}
