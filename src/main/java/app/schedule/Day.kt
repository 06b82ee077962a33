/*
 * The two days a slot can fall on, each with display text.
 */
package app.schedule

import app.enumlookup.EnumLookup
import app.ui.StringProvider

internal enum class Day(override val string: String) : StringProvider {
    TODAY("Today"),
    TOMORROW("Tomorrow");

    companion object Factory : EnumLookup<Day>(Day::class)
}
