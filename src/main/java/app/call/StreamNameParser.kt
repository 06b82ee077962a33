package app.call

import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the JSON name that a publisher gives its stream, such as
 * `{"name": "Ann", "label": "Main camera", "isMain": true}`.
 */
object StreamNameParser {

    /**
     * The participant and stream names of a stream name.
     */
    data class StreamData(
        val participantName: String,
        val streamName: String,
        val isMain: Boolean
    )

    /**
     * Returns null when the name is missing or not such a JSON object.
     */
    fun parse(name: String?): StreamData? {
        if (name.isNullOrBlank()) return null
        return try {
            val json = JSONObject(name)
            StreamData(
                participantName = json.optString("name"),
                streamName = json.optString("label"),
                isMain = json.optBoolean("isMain", false)
            )
        } catch (e: JSONException) {
            null
        }
    }
}
