package app.pubnub

import json.JsonDeserializer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Connection settings read from a JSON object; all three keys are required.
 */
data class PubNubSettings(
    val authKey: String,
    val subscriberKey: String,
    val channel: String,
) {
    companion object Factory : JsonDeserializer<PubNubSettings> {
        @JvmStatic
        override fun fromJson(rawData: JSONObject) = PubNubSettings(
            authKey = rawData.getString("auth"),
            subscriberKey = rawData.getString("pubnub_subscribe_key"),
            channel = rawData.getString("channel_name"),
        )

        override fun fromJsonOrEmpty(array: JSONArray): List<PubNubSettings> =
            super.fromJsonOrEmpty(array)
    }
}
