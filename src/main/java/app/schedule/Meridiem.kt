/*
 * AM/PM marker whose toString gives its string, so it can be dropped straight into "hh:mm a" parse
 * text.
 */
package app.schedule

import app.enumlookup.EnumLookup
import app.ui.StringProvider

internal enum class Meridiem(override val string: String) : StringProvider {
    AM("AM"),
    PM("PM");

    override fun toString(): String =
        string

    companion object Factory : EnumLookup<Meridiem>(Meridiem::class)
}
