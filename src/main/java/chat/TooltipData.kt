/*
 * Wraps tooltip text parsed from JSON by the companion deserializer.
 */
package chat

import json.JsonDeserializer
import org.json.JSONObject

data class TooltipData(
        val text: String?
) {
    companion object Factory : JsonDeserializer<TooltipData> {
        private const val TEXT_KEY = "text"

        override fun fromJson(rawData: JSONObject): TooltipData = TooltipData(text = rawData.optString(TEXT_KEY))
    }
}
