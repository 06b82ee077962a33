package app.ui

import app.ui.util.localize
import format.StringFormatter

object FormatterProvider {
    @JvmStatic
    fun getFormatter(): StringFormatter = FormatterImpl

    private object FormatterImpl : StringFormatter {
        override fun format(format: String, vararg params: Any): String {
            // Every format call goes through localize with the same arguments; when the text
            // can't be localized, it is formatted as it is.
            return localize(format, *params) ?: String.format(format, *params)
        }
    }
}
