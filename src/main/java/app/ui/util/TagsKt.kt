package app.ui.util

/**
 * The tags of a tag string, where tags are separated by `|`: "a|b|a" gives [a, b]. Blanks around a
 * tag are trimmed and empty tags are dropped; a null or blank string gives null.
 */
fun String?.splitTags(): List<String>? {
    if (isNullOrBlank()) return null
    return split("|").map { it.trim() }.filter { it.isNotEmpty() }.distinct()
}

/**
 * The same as [String.splitTags], for callers that pass the tag string as an argument.
 */
@JvmName("splitTagsOf")
fun splitTags(tags: String?): List<String>? = tags.splitTags()
