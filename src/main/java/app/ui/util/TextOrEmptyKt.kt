package app.ui.util

/**
 * @return the text of [value], or "" when it is null
 */
fun toStringOrEmpty(value: CharSequence?): String = value?.toString() ?: ""

/**
 * @return the text of this value, or "" when it is null
 */
fun Any?.toStringOrEmpty(): String = this?.toString() ?: ""
