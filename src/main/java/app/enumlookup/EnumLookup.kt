package app.enumlookup

import app.ui.StringProvider
import kotlin.reflect.KClass

/**
 * Looks up the constant of an enum by the string that each constant provides; an enum's companion
 * extends it, so `Transition.fromStringOrNull("fade")` gives `Transition.FADE`.
 *
 * @param valueClass the enum whose constants are searched
 * @param ignoreCase whether the letter case of the looked-up string is ignored
 */
open class EnumLookup<T>(
    private val valueClass: KClass<T>,
    private val ignoreCase: Boolean = false,
) where T : Enum<T>, T : StringProvider {

    /**
     * The constants of the enum, in declaration order.
     */
    private val values: Array<T>
        get() = valueClass.java.enumConstants

    /**
     * @return the constant whose string equals [string], or null when none does (or it is null)
     */
    fun fromStringOrNull(string: String?): T? {
        // A null string matches no constant.
        string ?: return null
        // The first match in declaration order wins, so when two constants share a string the
        // earlier one is returned.
        return values.firstOrNull { it.string.equals(string, ignoreCase) }
    }

    /**
     * @return the constant whose string equals [string]
     * @throws IllegalArgumentException when no constant has that string
     */
    fun fromString(string: String): T =
        fromStringOrNull(string)
            ?: throw IllegalArgumentException("No ${valueClass.simpleName} constant for \"$string\"")
}
