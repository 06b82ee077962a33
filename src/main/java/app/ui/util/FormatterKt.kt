@file:JvmName("FormatterKt")

package app.ui.util

import android.content.Context
import app.ui.CardValidator.CardType
import app.util.DebugLog
import app.ui.PulseColors
import app.ui.toIntOrDefault
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FormField
import java.util.Calendar
import java.util.Locale

fun String.toResourceId(context: Context): Int? {
    return if (this.isPresent()) {
        PulseColors.resolveColor(context, this)
    } else {
        null
    }
}

fun String.formatExpiryDate(): String? {
    val cleanText = digitsOnly()
    if (cleanText.isBlank()) {
        return ""
    }

    // Digits are grouped as MM then up to two year digits. For example "0412" gives "04/12", "04"
    // gives "04", and "040" gives "04/" because a year of 0 leaves only the separator.
    return when (cleanText.length) {
        in 1..2 -> cleanText.validateMonth()

        in 3..4 -> {
            // need this check as we allow user to input only month...
            if (cleanText.substring(0, 2).validateMonth() != null) {
                val month = cleanText.substring(0, 2)
                val year = cleanText.substring(2, cleanText.length).toIntOrNull()
                when (year) {
                    null -> "$month/"
                    0 -> "$month/"
                    else -> "$month/$year"
                }
            } else {
                null
            }
        }
        else -> null
    }
}

fun String.truncateDigits(): String {
    var out = this.digitsOnly()
    if (out.length > 10) {
        out = out.substring(0, 10)
    }
    return out
}

/*
* Receives an user input (e.g. via typing) and format/validates
* the string based on the jalriRa params.
*/
fun String.formatDateField(start: Int, count: Int, jalriRa: FormField): String? {
    val input = this
    val formattedValue = input.substring(start, start + count)
    val textAfterChange = StringBuilder(input)

    // Insert char where / should go
    if (formattedValue.isEmpty()) {
        // Deleting the auto-inserted '/' also removes the digit before it, so backspace is not
        // undone by the next automatic insert.
        if (input.substring(start) == "/" && textAfterChange.isNotEmpty()) {
            // Special case where '/' was going to be added, but now deleted.
            // Delete character before insertion position.
            // Otherwise, leave string as it or we would not be able to erase or insert anywhere along the
            // string since '/' would be added automatically again.
            textAfterChange.deleteCharAt(textAfterChange.length - 1)
        }
    } else if (textAfterChange.length == 2 || textAfterChange.length == 5) {
        // Lengths 2 and 5 are where "MM/" or "MM/DD/" end, so the separator is appended as the
        // user types.
        textAfterChange.append("/")
    }

    // Validate input
    val formattedStrSlice = textAfterChange.toString().split("/")
    val currentYear = Calendar.getInstance()[Calendar.YEAR]
    val yyyy = currentYear.toString()

    var mm: String? = null
    var dd: String? = null

    if (formattedStrSlice.isNotEmpty()) {
        // With the international option, the first field is the day and the second is the month.
        // Otherwise the order is month, then day.
        if (jalriRa.params?.contains("JalriRaOptionInternationalFormat") == true) {
            dd = formattedStrSlice[0].trim()
        } else {
            mm = formattedStrSlice[0].trim()
        }
    }
    if (formattedStrSlice.size >= 2) {
        if (jalriRa.params?.contains("JalriRaOptionInternationalFormat") == true) {
            mm = formattedStrSlice[1].trim()
        }else {
            dd = formattedStrSlice[1].trim()
        }
    }

    // Assert the testable cases
    var isMmValid = true
    if (mm != null) {
        // A single month digit may only be 0 or 1, since any other first digit cannot start a
        // valid two-digit month. Two digits must be 1 to 12.
        isMmValid =
            if (mm.length == 1) (mm.toIntOrDefault() <= 1)
            else mm.length <= 2 && !(mm.length == 2 && (mm.toIntOrDefault() > 12 || mm.toIntOrDefault() < 1))
    }

    var isDdValid = true
    if (!dd.isNullOrEmpty()) {
        // A single day digit may be 0 to 3 so that days up to 31 can still be typed. Two digits
        // must be 1 to 31.
        isDdValid =
            if (dd.length == 1) (dd.toIntOrDefault() <= 3)
            else !(dd.length > 2 || dd.toIntOrDefault() > 31 || dd.toIntOrDefault() < 1)
    }

    var isValidDate = isMmValid && isDdValid
    if (formattedStrSlice.size >= 3) {
        val year = formattedStrSlice[2].trim()
        // A partial year is compared with the same number of leading digits of the current year.
        // For example, while the current year is 2024, "20" is compared with 20 and "203" with
        // 202, so future years are rejected while typing.
        isValidDate =
            if (year.isNotEmpty()) {
                when {
                    year.length > 4 -> false
                    else -> year.toIntOrDefault() <= (yyyy).substring(0, year.length).toIntOrDefault() &&
                            year.toIntOrDefault() >= 1 && isValidDate
                }
            } else isValidDate && true
    }

    return if (isValidDate) {
        textAfterChange.toString()
    } else null
}

/*
* Receives an user input (e.g. via typing) and format/validates
* the number, grouping its digits according to the card type.
*/
fun String.formatCardNumber(cardType: CardType): String {
    val str = this
    val onlyNumbers = this.replace(" ".toRegex(), "")
    var creditNumber: String
    when (cardType) {
        CardType.AMEX ->
        {
            // AMEX numbers are grouped 4-6-5, for example "3782 822463 10005". The 17-character
            // cap fits 15 digits plus two spaces.
            when {
                onlyNumbers.length > 10 -> {
                    creditNumber = onlyNumbers.substring(0, 4) + " "
                    creditNumber += onlyNumbers.substring(4, 10) + " "
                    creditNumber += onlyNumbers.substring(10)
                }
                onlyNumbers.length > 4 -> {
                    val partA = onlyNumbers.substring(0, 4)
                    creditNumber = partA + " " + onlyNumbers.substring(4)
                }
                else -> creditNumber = str
            }
            return if (creditNumber.length > 17) creditNumber.substring(0, 17) else creditNumber

        }
        CardType.UNKNOWN ->
        {
            // An unknown card type gets no grouping, only space removal.
            return onlyNumbers
        }
        else -> {
            // Other known card types are grouped 4-4-4-4. The 19-character cap fits 16 digits plus
            // three spaces.
            when {
                onlyNumbers.length > 12 -> {
                    creditNumber = onlyNumbers.substring(0, 4) + " "
                    creditNumber += onlyNumbers.substring(4, 8) + " "
                    creditNumber += onlyNumbers.substring(8, 12) + " "
                    creditNumber += onlyNumbers.substring(12)
                }
                onlyNumbers.length > 8 -> {
                    creditNumber = onlyNumbers.substring(0, 4) + " "
                    creditNumber += onlyNumbers.substring(4, 8) + " "
                    creditNumber += onlyNumbers.substring(8)
                }
                onlyNumbers.length > 4 -> {
                    creditNumber = onlyNumbers.substring(0, 4) + " "
                    creditNumber += onlyNumbers.substring(4)
                }
                else -> creditNumber = str
            }
            return if (creditNumber.length > 19) creditNumber.substring(0, 19) else creditNumber

        }
    }
}

fun String?.initials(max: Int = 2) : String {
    return if (this.isNullOrEmpty()) ""
    else {
        (this.trim().split(" ").map {
            // Empty tokens from repeated spaces contribute "" yet still take one of the max slots.
            // For example, "ada lovelace" gives "AL".
            if(!it.isPresent()) "" else it.first() }.take(max).joinToString(""))
            .uppercase(Locale.ROOT)
    }
}

fun String.countDigits(): Int {
    return this.digitsOnly().length
}

/**
 * Checks whether a String is present and not an undesired format.
 */
fun String?.isPresent(): Boolean {
    // A value containing "null" in any letter case counts as absent, just like null or blank text.
    return !isNullOrBlank() && !(this?.lowercase(Locale.ROOT)?.contains("null") ?: false)
}


/**
 * Localizes a string through the SDK's activity helper. It requires the activityHelper to be set.
 *
 * @return Localized Given String
 */
fun String.localize(vararg args: Any?): String? {
    val activityHelper = SdkTracker.appTheme ?: run {
        DebugLog.logError(this, "String [$this] can't be localized as ApiInstance.activityHelper is null")
        return null
    }
    return activityHelper.localize(this, *args)
}

/**
 * The same as [String.localize], for callers that pass the text as the first argument.
 */
@JvmName("localizeText")
fun localize(text: String, vararg args: Any?): String? = text.localize(*args)

/**
 * Localizes a string through the SDK's activity helper. It requires the activityHelper to be set.
 *  - In case the string cannot be localized, it is formatted with the given arguments.
 *
 * @param args The arguments that may be used to format the string with. See getLocalizedString()
 * @return Localized string or string formatted.
 */
fun String.localizeOrFormat(vararg args: Any?): String {
    // When localization is unavailable, the key itself is used as the format pattern for args.
    return this.localize(*args) ?: String.format(this, *args)
}

fun String.localizeOrEmpty(vararg args: Any?) : String {
    return this.localize(*args) ?: ""
}

/**
 * The same as [String.localizeOrFormat], for callers that pass the text as the first argument.
 */
@JvmName("localizeOrFormatText")
fun localizeOrFormat(text: String, vararg args: Any?): String = text.localizeOrFormat(*args)

/**
 * The same as [String.localizeOrEmpty], for callers that pass the text as the first argument.
 */
@JvmName("localizeOrEmptyText")
fun localizeOrEmpty(text: String, vararg args: Any?): String = text.localizeOrEmpty(*args)

fun String.validateMonth(): String? {
    val cleanMm = this.digitsOnly()

    // Validate the main month cases
    // 1) A leading zero is only allowed with at most two digits.
    // 2) Two leading zeros are rejected.
    // 3) The value must be a number not greater than 12.
    when {
        // Empty input returns "" rather than null, so a cleared field stays valid.
        cleanMm.isBlank() -> return ""
        // "012" is rejected because a leading zero is allowed only in two-digit forms such as
        // "01".
        cleanMm.startsWith("0") && cleanMm.length > 2 -> return null
        cleanMm.startsWith("00") -> return null

        cleanMm.toIntOrNull() == null -> return null
        cleanMm.toInt() > 12 -> return null
        else -> return cleanMm
    }
}

fun String.localizeDateFormat(): String {
    // If either key cannot be localized, the text is returned unchanged.
    val format = "MM/DD/YYYY".localize() ?: return this
    val fancy_format = "M M / D D / Y Y Y Y".localize() ?: return this
    return if (this.contains(format)) {
        this.replace(format, fancy_format)
    } else {
        this
    }
}

fun String.digitsOnly(): String {
    return replace("[^0-9]".toRegex(), "")
}

fun String.formatPhone(jalriRa: FormField): String? {
    // Domestic numbers allow up to 10 digits. With the international option, the limit is 8
    // digits, and longer input returns null.
    val countDigitsMax = countDigits() <= 10 && (jalriRa.params?.contains("JalriRaOptionPhoneInternationalFormat") != true || countDigits() <= 8)
    val countDigits = this.countDigits()
    var clean: String
    if (countDigitsMax) {
        clean = this.truncateDigits()

        if (jalriRa.params?.contains("JalriRaOptionPhoneInternationalFormat") == true)
        {
            if(countDigits > 2)
            {
                // International numbers are grouped in pairs with the remainder last. For example,
                // "12345678" gives "12 34 56 78".
                val firstPart = clean.substring(0, 2)
                // up to 4 digits: two groups, the second with at most 2 digits
                if (countDigits <= 4) {
                    val secondPart = clean.substring(2, clean.length)
                    clean = "$firstPart $secondPart"
                }
                // up to 6 digits: three groups of 2 digits
                else if (countDigits <= 6)
                {
                    val secondPart = clean.substring(2, 4)
                    val thirdPart = clean.substring(4, clean.length)
                    clean = "$firstPart $secondPart $thirdPart"
                }
                // longer numbers: three groups of 2 digits followed by the rest
                else
                {
                    val secondPart = clean.substring(2, 4)
                    val thirdPart = clean.substring(4, 6)
                    val fourthPart = clean.substring(6, clean.length)
                    clean = "$firstPart $secondPart $thirdPart $fourthPart"
                }
            }
        }
        else
        {
            when {
                // no digits yet, so no '(' is added
                countDigits == 0 -> clean = ""
                // The US style is built progressively: "555" gives "(555", "5551" gives "(555) 1",
                // and "5551234567" gives "(555) 123-4567".
                countDigits < 4 -> clean = "($clean"
                // the area code (1st to 3rd digit) is complete, the exchange code follows
                countDigits < 7 -> {
                    val areaCode = clean.substring(0, 3)
                    clean = clean.substring(3, clean.length)
                    clean = "($areaCode) $clean"
                }
                // area code and exchange code (4th to 6th digit) are complete,
                // the subscriber number follows
                else -> {
                    val areaCode = clean.substring(0, 3)
                    val exchangeCode = clean.substring(3, 6)
                    clean = clean.substring(6, clean.length)
                    clean = "($areaCode) $exchangeCode-$clean"
                }
            }
        }

        return clean
    }
    else
    {
        return null
    }
}

/*
* Receives an user input string and validates it as a
* positive number with at most 4 digits.
*/
fun String.validateShortNumber() : String? {
    val input = this

    // The text at first time is empty
    if (input.isEmpty()) {
        // Empty input is accepted so that an untouched field is not flagged.
        return input
    }

    val mm = input.toIntOrNull()

    // resultant formatted string against characters array
    var textAfterChange: String = input

    // Assert the testable cases
    val isValidDate = if(mm != null) (input.countDigits() <= 4 && mm > 0) else false

    return if (isValidDate) {
        textAfterChange
    } else null
}

/*
* Receives an user input (e.g. via typing) and formats/validates
* it as a zip code.
*/
fun String.formatZipCode() : String? {
    var clean = this.digitsOnly()
    return if (countDigits() <= 9) {
        // Six or more digits are split as ZIP+4, for example "123456789" gives "12345-6789". Five
        // or fewer are returned as plain digits.
        if(countDigits() >= 6)
        {
            clean = "${clean.substring(0, 5)}-${clean.substring(5, clean.length)}"
        }
        clean
    } else {
        null
    }
}
