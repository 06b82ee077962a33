/*
 * Data model for analytics events and their custom dimensions, with companion parsers that build
 * both from JSON. fromJson reads the event fields first and then appends each dimension object to
 * the event's mutable list.
 */
package app.ui

import json.JsonDeserializer
import org.json.JSONObject

data class PiwikEvent(
    val category: String,
    val action: String,
    val event: String,
    val clearDimensions: Boolean = true,
    val dimensions: ArrayList<PiwikDimension> = arrayListOf()
) {
    companion object PiwikEventParser : JsonDeserializer<PiwikEvent> {

        override fun fromJson(rawData: JSONObject): PiwikEvent {
            val category = rawData.optString("category")
            // action is required: getString throws JSONException when it is missing, while
            // category and event default to empty strings.
            val action = rawData.getString("action")
            val event = rawData.optString("event")
            val clearDimensions = rawData.optBoolean("clearDimensions", true)
            val piwikEvent = PiwikEvent(category, action, event, clearDimensions)

            rawData.optJSONArray("dimensions")?.let {
                for (i in 0 until it.length()) {
                    // getJSONObject throws if an element is not an object, so one bad dimension
                    // makes the whole event fail to parse.
                    val dimensionJson = it.getJSONObject(i)
                    if (dimensionJson != null) {
                        piwikEvent.dimensions.add(PiwikDimension.fromJson(dimensionJson))
                    }
                }
            }

            return piwikEvent
        }
    }

    data class PiwikDimension(
        val id: Int,
        val value: String,
        val fieldName: String
    ) {
        companion object PiwikDimensionParser : JsonDeserializer<PiwikDimension> {

            override fun fromJson(rawData: JSONObject): PiwikDimension {
                // A missing id becomes 0, and a missing value or fieldName becomes an empty
                // string.
                val id = rawData.optInt("id")
                val value = rawData.optString("value")
                val fieldName = rawData.optString("fieldName")
                return PiwikDimension(id, value, fieldName)
            }
        }
    }
}
