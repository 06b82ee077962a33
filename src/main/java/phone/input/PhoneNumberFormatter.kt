package phone.input

import android.text.Editable
import app.ui.util.digitsOnly
import com.gardafen.members.sdk.data.FieldOption
import io.michaelrocks.libphonenumber.android.AsYouTypeFormatter
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

/**
 * Formats phone input as the user types, based on the selected country's calling code.
 */
class PhoneNumberFormatter(
    private val phoneCodeProvider: PhoneCodeProvider,
    private val phoneNumberUtil: PhoneNumberUtil
) : PhoneInputFormatter {

    /**
     * Guards against re-entry, because replacing the editable inside afterTextChanged fires this
     * watcher again.
     */
    private var formatting = false

    private var formatter: AsYouTypeFormatter? = null

    var countryData: FieldOption? = null
        private set

    /**
     * Int.MAX_VALUE means no known limit, and while it holds canFormat stays false.
     */
    private var maxDigits: Int = Int.MAX_VALUE

    private fun updateFormatter(option: FieldOption?) {
        // A null option, or no formatter for its code, leaves formatter null, which turns formatting off.
        formatter =
            option?.let { phoneCodeProvider.getPhoneCode(it) }?.let { phoneNumberUtil.getAsYouTypeFormatter(it) }
        maxDigits = phoneNumberUtil.maxDigitsFor(option?.name.orEmpty()) ?: Int.MAX_VALUE
    }

    override fun afterTextChanged(editable: Editable?) {
        if (editable != null && !formatting && canFormat()) {
            formatting = true
            formatText(editable)
            formatting = false
        }
    }

    /**
     * Applies progressive phone number formatting to raw digits.
     */
    fun formatDigits(unformattedNormalizedPhone: String): String {
        formatter?.apply {
            clear()
            // clear runs once, then every character is fed to inputDigit. The fold returns only
            // the output for the last character.
            return unformattedNormalizedPhone.fold("") { _, char ->
                inputDigit(char)
            }
        }
        // Without a formatter the normalized text comes back unchanged.
        return unformattedNormalizedPhone
    }

    override fun setCountryData(option: FieldOption?) {
        countryData = option
        updateFormatter(option)
    }

    /**
     * Replaces the editable's text with its normalized, formatted form.
     */
    fun formatText(inputText: Editable) {
        formatDigits(normalizePhone(inputText.toString())).let { formatted ->
            inputText.replace(0, inputText.length, formatted)
        }
    }

    /**
     * Returns the input, or only the country calling code when the input does not start with it.
     */
    fun withCountryCode(inputText: String): String {
        return (countryData ?: return inputText).let(phoneCodeProvider::getPhoneCode).let { prefix ->
            if (inputText.startsWith(prefix)) inputText else prefix
        }
    }

    /**
     * Keeps at most [maxDigits] digits and prefixes them with "+".
     */
    fun normalizePhone(inputText: String): String {
        val digits = withCountryCode(inputText).digitsOnly()
        // With maxDigits 10, "+1 (555) 123-45678" has 12 digits and becomes "+1555123456". Empty
        // input gives "+".
        val truncated = digits.substring(0, digits.length.coerceAtMost(maxDigits))
        return "+$truncated"
    }

    /**
     * All three must be set, so setCountryData(null) disables formatting.
     */
    fun canFormat(): Boolean =
        countryData != null && formatter != null && maxDigits != Int.MAX_VALUE
}
