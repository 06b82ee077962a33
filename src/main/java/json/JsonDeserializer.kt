package json

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a [T] from its JSON form. Implementations give [fromJson]; the other readers are built
 * on it.
 */
interface JsonDeserializer<T> {

    /**
     * Reads one [T]; throws (usually JSONException) when a required key is missing or has the
     * wrong type.
     */
    fun fromJson(rawData: JSONObject): T

    /**
     * Like [fromJson], but gives null instead of throwing when the JSON can't be read.
     */
    fun fromJsonOrNull(rawData: JSONObject): T? =
        try {
            fromJson(rawData)
        } catch (e: Exception) {
            // Any exception turns into null, not only JSONException, e.g. a ClassCastException
            // from an unwrapping cast.
            null
        }

    /**
     * Reads every object entry of the array, in order; entries that are not JSON objects are
     * skipped, and an entry that can't be read makes the whole call throw.
     */
    fun fromJson(array: JSONArray): List<T> {
        val result = ArrayList<T>(array.length())
        for (i in 0 until array.length()) {
            // optJSONObject gives null for entries of other kinds, JSON null included, so they are
            // skipped instead of failing.
            val entry = array.optJSONObject(i) ?: continue
            result.add(fromJson(entry))
        }
        return result
    }

    /**
     * Like [fromJson] for arrays, but gives an empty list when any entry can't be read.
     */
    fun fromJsonOrEmpty(array: JSONArray): List<T> =
        try {
            fromJson(array)
        } catch (e: Exception) {
            // One bad entry drops the entries that were read too.
            emptyList()
        }
}
