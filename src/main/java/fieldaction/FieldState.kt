/*
 * Describes a set of property changes applied to fields named by tags, read from JSON by the
 * companion factory. fromJson splits a pipe-separated tags string, parses the properties array
 * through FieldProperty's factory and keeps the raw data object, from which the skip flag is
 * derived.
 */
package fieldaction

import org.json.JSONObject
import json.JsonDeserializer
import app.ui.util.JsonArrayUtils

data class FieldState(
    val tags: List<String>,
    val properties: List<FieldProperty>,
    val data: JSONObject?,
) {
    /**
     * Requires at least one tag and at least one property.
     */
    val isNotEmpty: Boolean = tags.isNotEmpty() && properties.isNotEmpty()

    /**
     * True only when data exists and its flag reads true; a missing data object or key gives
     * false.
     */
    val skipIfNotErrorStatus: Boolean = data?.optBoolean(SKIP_IF_NOT_ERROR_STATUS) == true

    companion object Factory : JsonDeserializer<FieldState> {
        const val PROPERTIES_KEY: String = "properties"
        private const val DATA_KEY: String = "data"
        private const val SKIP_IF_NOT_ERROR_STATUS: String = "skip_if_not_error_status"
        const val TAGS_KEY: String = "tags"

        private fun getProperties(json: JSONObject): List<FieldProperty> {
            val properties = json.optJSONArray(PROPERTIES_KEY) ?: return emptyList()
            // Either a missing properties array or a null result here gives an empty list instead
            // of an exception.
            val source = JsonArrayUtils.toJsonObjects(properties) ?: return emptyList()

            return source.map(FieldProperty.Factory::fromJson)
        }

        override fun fromJson(rawData: JSONObject): FieldState {
            // For example, "a|b|a" becomes [a, b], because distinct keeps the first occurrence in
            // order.
            val tags = rawData.optString(TAGS_KEY).split("|").distinct()
            val properties = getProperties(rawData)
            val data = rawData.optJSONObject(DATA_KEY)

            return FieldState(tags, properties, data)
        }
    }
}
