package format

/**
 * Formats strings.
 */
interface StringFormatter {

    /**
     * Formats the string with the specified arguments.
     *
     * @param template the base string which will be formatted.
     * @param args the arguments which will be placed in the template string.
     *
     * @return a formatted string with all arguments, not allowed to return `null`.
     */
    fun format(template: String, vararg args: Any): String
}
