/*
 * Transitions for a screen leaving, each exposing its text through StringProvider, with lookup
 * from the EnumLookup companion.
 */
package app.ui.form

import app.enumlookup.EnumLookup
import app.ui.StringProvider

enum class ScreenExitTransition(override val string: String) : StringProvider {
    SLIDE_TO_BOTTOM("slide-to-bottom"),
    SLIDE_TO_TOP("slide-to-top"),
    FADE_OUT("fade-out"),
    NONE("none");

    companion object Factory : EnumLookup<ScreenExitTransition>(ScreenExitTransition::class)
}
