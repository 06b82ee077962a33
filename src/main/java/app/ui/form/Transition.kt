package app.ui.form

import app.enumlookup.EnumLookup
import app.ui.StringProvider

/**
 * Names the slide, fade and none transitions; the Factory companion looks them up through
 * EnumLookup.
 */
enum class Transition(override val string: String) : StringProvider {
    SLIDE("slide"),
    FADE("fade"),
    NONE("none");

    companion object Factory : EnumLookup<Transition>(Transition::class, true)
}
