/*
 * Transitions for a screen entering, each exposing its text form through StringProvider, with
 * lookup supplied by the EnumLookup companion.
 */
package app.ui.form

import app.enumlookup.EnumLookup
import app.ui.StringProvider

enum class ScreenEnterTransition(override val string: String) : StringProvider {
    SLIDE_FROM_BOTTOM("slide-from-bottom"),
    SLIDE_FROM_TOP("slide-from-top"),
    FADE_IN("fade-in"),
    NONE("none");

    companion object Factory : EnumLookup<ScreenEnterTransition>(
        ScreenEnterTransition::class
    )
}
