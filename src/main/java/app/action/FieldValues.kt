package app.action

import com.gardafen.members.sdk.data.FormField

/**
 * The value under [key] in the field's data (its "field_data" JSON); null when there is none.
 */
fun FormField.getFieldDataValue(key: String): Any? = data?.get(key)

/**
 * The int that [value] holds, surrounding spaces ignored; 0 when it is null or holds no number.
 */
fun parseIntOrZero(value: String?): Int = value?.trim()?.toIntOrNull() ?: 0
