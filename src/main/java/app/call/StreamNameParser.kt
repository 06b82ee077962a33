package app.call

import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the JSON name that a publisher gives its stream, such as
 * `{"name": "Ann", "label": "Main camera", "isMain": true}`.
 */
object StreamNameParser {

    /**
     * The participant's name and the stream's label.
     */
    data class StreamData(
        val participantName: String,
        val streamName: String
    )

    /**
     * Returns null when the name is missing or not such a JSON object.
     */
    fun parse(name: String?): StreamData? {
        /**
         * A null, empty or whitespace-only name gives null without parsing.
         */
        if (name.isNullOrBlank()) return null
        return try {
            // Text that is not a JSON object, such as a plain name, throws JSONException and gives
            // null.
            val json = JSONObject(name)
            // Missing keys give empty strings, not null. The isMain flag is not read.
            StreamData(
                participantName = json.optString("name"),
                streamName = json.optString("label")
            )
        } catch (e: JSONException) {
            null
        }
    }
}
