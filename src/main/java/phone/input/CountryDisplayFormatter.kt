package phone.input

import app.ui.util.digitsOnly
import com.gardafen.members.sdk.data.FieldOption

/**
 * Formats country field display text with calling code and flag emojis.
 */
class CountryDisplayFormatter : CountryOptionFormatter {
    /**
     * Keeps only the digits, so "1-684" gives "+1684". A value with no digits gives an empty
     * string.
     */
    override fun getPhoneCode(option: FieldOption): String =
        option.value.digitsOnly()
            .takeIf { it.isNotBlank() }
            ?.let { "+$it" }
            .orEmpty()

    /**
     * A null name gives an empty string.
     */
    fun getFlag(option: FieldOption): String =
        option.name?.let { toFlagEmoji(it) }.orEmpty()
}
