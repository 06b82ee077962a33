package app.ui.util

import java.io.IOException

/**
 * The first element, in iteration order, that is an instance of [type]; null when there is none.
 */
fun <T> Iterable<*>.findFirstInstanceOf(type: Class<T>): T? = firstOrNull { type.isInstance(it) }?.let { type.cast(it) }

/**
 * Whether [other] lies wholly inside this range; an empty [other] does not.
 */
fun IntRange.containsRange(other: IntRange): Boolean = !other.isEmpty() && other.first in this && other.last in this

/**
 * Appends [text] to [builder]; an [IOException] of the builder is thrown again unchecked.
 */
fun appendOrRethrow(builder: Appendable, text: CharSequence) {
    try {
        builder.append(text)
    } catch (e: IOException) {
        throw IllegalStateException("Cannot append the text", e)
    }
}
