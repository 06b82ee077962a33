package phone.input

import com.gardafen.members.sdk.data.FieldOption

/**
 * Resolves a calling code string for a given country option.
 */
interface PhoneCodeProvider {
    /**
     * PhoneNumberFormatter treats the result as a plain text prefix of the input.
     */
    fun getPhoneCode(option: FieldOption): String
}
