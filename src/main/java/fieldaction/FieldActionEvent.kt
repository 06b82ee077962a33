/*
 * Describes a UI event as a type string plus an optional string value, read from JSON by the
 * companion factory. Predefined instances cover a click and the success and failure outcomes of an
 * API call. The two API call outcomes share one type and differ only in value, and because this is
 * a data class, a parsed event equals one of them whenever both fields match.
 */
package fieldaction

import org.json.JSONObject
import json.JsonDeserializer

data class FieldActionEvent(
    val type: String,
    val value: String? = null,
) {
    companion object Factory : JsonDeserializer<FieldActionEvent> {

        private const val TYPE_KEY: String = "type"
        private const val VALUE_KEY: String = "value"

        const val ON_CLICK: String = "onClick"
        const val ON_API_CALL: String = "apiCall"
        const val ON_ITEM_SELECT: String = "onItemSelect"
        const val ON_CAROUSEL_PAGE_SWITCHED: String = "carouselPageSwitched"
        const val ON_MARKED_SELECTED = "onMarkerSelect"

        const val UNKNOWN: String = "unknown"

        @JvmField
        val ON_CLICK_EVENT: FieldActionEvent = FieldActionEvent(ON_CLICK)

        @JvmField
        val ON_API_CALL_SUCCESS_EVENT: FieldActionEvent = FieldActionEvent(ON_API_CALL, "success")

        @JvmField
        val ON_API_CALL_FAILURE_EVENT: FieldActionEvent = FieldActionEvent(ON_API_CALL, "failure")

        override fun fromJson(rawData: JSONObject): FieldActionEvent {
            val type: String = rawData.optString(TYPE_KEY) ?: UNKNOWN
            // Only a string survives the safe cast, so numbers, booleans or JSON null under the
            // value key all give a null value.
            val value: String? = rawData.opt(VALUE_KEY) as? String

            return FieldActionEvent(
                type = type,
                value = value,
            )
        }
    }
}
