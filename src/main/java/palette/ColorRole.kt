/*
 * Lists the colour roles a palette can resolve. Each role's string is the key that ColorPalette
 * looks up in its properties map, and the Factory companion builds on EnumLookup for this enum.
 */
package palette

import app.enumlookup.EnumLookup
import app.ui.StringProvider

/**
 * List of handled colour roles
 */
enum class ColorRole(override val string: String) : StringProvider {

    /**
     * Changing a string changes the property key that is looked up, so palette data stored under
     * the old key stops matching.
     */
    PRIMARY("primary"),
    SECONDARY("secondary"),
    TERTIARY("tertiary"),
    BACKGROUND("background"),
    SELECTED_BACKGROUND("selectedBackground"),
    BORDER("border"),
    SELECTED_BORDER("selectedBorder"),
    TIMESTAMP("timestamp"),
    TEXT("text"),
    ACTION_TEXT("actionText"),
    ACTION_DISABLE_TEXT("actionDisableText"),
    SEPARATOR("separator"),
    ACTIVE("active"),
    DISABLED("disabled"),
    DEFAULT("default"),
    OUTLINE("outline"),
    TEXT_INPUT("textInput"),
    TEXT_INPUT_OUTLINE("textInputOutline"),
    AVATAR_BACKGROUND("avatarBackground"),
    AVATAR_TEXT("avatarText"),
    FAST_SCROLL("fastScroll"),
    ARROW("arrow"),
    NEW_MESSAGE("newMessage");

    companion object Factory : EnumLookup<ColorRole>(ColorRole::class)
}
