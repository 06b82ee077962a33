package phone.input

import com.gardafen.members.sdk.data.FieldOption

/**
 * Formats the options of a country field: each gives a calling code, and its label shows the
 * country's flag, name and calling code.
 */
interface CountryOptionFormatter : PhoneCodeProvider {

    /**
     * The label of a country option, e.g. "🇺🇸 United States +1"; parts that are missing are left
     * out.
     */
    fun format(option: FieldOption): String =
        listOf(option.name?.let(::toFlagEmoji).orEmpty(), option.text.orEmpty(), getPhoneCode(option))
            .filter { it.isNotBlank() }
            .joinToString(" ")
}
