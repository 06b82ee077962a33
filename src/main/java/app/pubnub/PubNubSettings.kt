package app.pubnub

import json.JsonDeserializer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Connection settings read from a JSON object; the first three keys are required. The optional
 * "origin" (host:port, plain HTTP) replaces PubNub's own service.
 */
data class PubNubSettings(
    val authKey: String,
    val subscriberKey: String,
    val channel: String,
    val origin: String? = null,
) {
    companion object Factory : JsonDeserializer<PubNubSettings> {
        @JvmStatic
        override fun fromJson(rawData: JSONObject) = PubNubSettings(
            authKey = rawData.getString("auth"),
            subscriberKey = rawData.getString("pubnub_subscribe_key"),
            channel = rawData.getString("channel_name"),
            origin = if (rawData.isNull("origin")) null else rawData.optString("origin").ifEmpty { null },
        )

        override fun fromJsonOrEmpty(array: JSONArray): List<PubNubSettings> =
            super.fromJsonOrEmpty(array)
    }
}
