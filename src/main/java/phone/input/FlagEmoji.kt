package phone.input

import java.util.Locale

/**
 * Input that is not two characters long, or that contains a non-letter, is returned unchanged. For
 * example, "us" maps 'U' and 'S' to U+1F1FA and U+1F1F8.
 */
private fun String.toRegionalIndicators(): String {
    if (length != 2) return this
    val base = 0x1F1E6
    val upper = uppercase(Locale.ROOT)
    val cp1 = base + upper.codePointAt(0) - 'A'.code
    val cp2 = base + upper.codePointAt(1) - 'A'.code
    return if (!upper[0].isLetter() || !upper[1].isLetter()) this
    else String(Character.toChars(cp1)) + String(Character.toChars(cp2))
}

/**
 * Converts a two-letter ISO country code into its flag emoji string.
 */
fun toFlagEmoji(isoCode: String): String = isoCode.toRegionalIndicators()
