/*
 * Classifies a card number by its leading digits and checks that its digit count fits that class.
 * isValid combines a Luhn check from SdkUtils with isValidLength, and isValidLength itself calls
 * detectType. detectType reads the prefix of the string exactly as given, while isValidLength
 * counts only its digits.
 */
package app.ui

import app.res.DrawableIds
import app.ui.util.digitsOnly

object CardValidator {

    enum class CardType {
        VISA, MASTERCARD, AMEX, DISCOVER, UNKNOWN
    }

    @JvmStatic
    fun detectType(cardNumber: String): CardType {
        // Fewer than two characters is always UNKNOWN, even a lone "4". A prefix that is not all
        // digits makes toIntOrNull return null, and null matches none of the checks below.
        if (cardNumber.length < 2) return CardType.UNKNOWN

        // Visa: starts with 4
        if (cardNumber.substring(0, 1).toIntOrNull() == 4)
            return CardType.VISA

        // Mastercard: 51-55
        val digits = cardNumber.substring(0, 2).toIntOrNull()
        if (digits in 51..55)
            return CardType.MASTERCARD

        // American Express: 34 or 37
        if (digits == 34 || digits == 37)
            return CardType.AMEX

        // Discover: 65, 644-649, 6011, 622126-622925
        if (digits == 65)
            return CardType.DISCOVER

        // Longer prefixes are tried only after every two-digit check fails. For "6221261234", 62
        // is not 65, 622 is outside 644..649, 6221 is not 6011, and 622126 falls in the six-digit
        // range.
        if (cardNumber.length >= 3) {
            val threeDigits = cardNumber.substring(0, 3).toIntOrNull()
            if (threeDigits in 644..649)
                return CardType.DISCOVER
        }


        if (cardNumber.length >= 4) {
            val fourDigits = cardNumber.substring(0, 4).toIntOrNull()
            if (fourDigits == 6011)
                return CardType.DISCOVER
        }

        if (cardNumber.length >= 6) {
            val sixDigits = cardNumber.substring(0, 6).toIntOrNull()
            if (sixDigits in 622126..622925)
                return CardType.DISCOVER
        }

        return CardType.UNKNOWN
    }

    @JvmStatic
    fun isValidLength(cardNumber: String): Boolean {
        val length = cardNumber.digitsOnly().length
        // For example, a 15-digit number starting with 37 is AMEX and passes, but the same prefix
        // with 16 digits fails.
        return when (detectType(cardNumber)) {
            CardType.VISA -> length == 13 || length == 16
            CardType.MASTERCARD -> length == 16
            CardType.AMEX -> length == 15
            CardType.DISCOVER -> length in (16..19)
            // Loosely validate for number but unknown for card type
            CardType.UNKNOWN -> length in (12..19)
        }
    }

    // Passes the Luhn check and has a length that fits the detected card type
    @JvmStatic
    fun isValid(cardNumber: String): Boolean {
        return SdkUtils.isValidLuhn(cardNumber) && isValidLength(cardNumber)
    }

    val numberLength = DrawableIds.cardNumber

    val expiryLength = DrawableIds.cardExpiry

    val cvvLength = DrawableIds.cardCvv

    val pinLength = DrawableIds.cardPin
}
