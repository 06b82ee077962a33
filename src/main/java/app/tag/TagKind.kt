/*
 * Defines three tag kinds, each bound to a string key, with a companion based on EnumLookup for
 * this enum.
 */
package app.tag

import app.enumlookup.EnumLookup
import app.ui.StringProvider

enum class TagKind(override val string: String): StringProvider {
    ALL_TAGS("all_tags"),
    OTHER_TAGS("other_tags"),
    CURRENT_TAG("current_tag");

    companion object Factory : EnumLookup<TagKind>(TagKind::class)
}
