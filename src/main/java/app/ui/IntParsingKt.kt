package app.ui

/**
 * @return the int that this text holds, or [default] (-1 unless given) when it holds none
 */
fun String?.toIntOrDefault(default: Int = -1): Int = this?.trim()?.toIntOrNull() ?: default
