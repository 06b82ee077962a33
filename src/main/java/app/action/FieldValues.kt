package app.action

/**
 * The int that [value] holds, surrounding spaces ignored; 0 when it is null or holds no number.
 */
fun parseIntOrZero(value: String?): Int = value?.trim()?.toIntOrNull() ?: 0
