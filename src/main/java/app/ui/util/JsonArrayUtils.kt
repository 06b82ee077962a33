package app.ui.util

import app.util.DebugLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Helpers for the JSON arrays and objects of the screen definitions: reading an array as a list of
 * objects, and merging data sets that arrive in pages.
 */
object JsonArrayUtils {

    /**
     * The object entries of the array, in order; entries that are not JSON objects are skipped.
     */
    @JvmStatic
    fun toObjectList(array: JSONArray): List<JSONObject> {
        val result = ArrayList<JSONObject>(array.length())
        for (i in 0 until array.length()) {
            array.optJSONObject(i)?.let(result::add)
        }
        return result
    }

    /**
     * Every entry of the array as a JSON object, or null as soon as one entry is not an object, so
     * a caller never works on part of a list.
     */
    @JvmStatic
    fun toJsonObjects(array: JSONArray): List<JSONObject>? {
        val result = ArrayList<JSONObject>(array.length())
        for (i in 0 until array.length()) {
            result.add(array.optJSONObject(i) ?: return null)
        }
        return result
    }

    /**
     * Appends the entries of [source] to [target], in order; [target] itself is changed.
     */
    @JvmStatic
    fun mergeArrays(target: JSONArray, source: JSONArray) {
        for (i in 0 until source.length()) {
            target.put(source.opt(i))
        }
    }

    /**
     * Copies every key of [source] into [target]; a key that both hold takes the value of
     * [source].
     */
    @JvmStatic
    fun mergeObjects(target: JSONObject, source: JSONObject) {
        val keys = source.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            putValue(target, key, source.opt(key))
        }
    }

    /**
     * Puts [value] under [key]; a value that JSON can't hold (such as NaN) is logged and left out.
     */
    @JvmStatic
    fun putValue(target: JSONObject, key: String, value: Any?) {
        try {
            target.put(key, value)
        } catch (e: JSONException) {
            DebugLog.logError(JsonArrayUtils::class, "Cannot put [$key]: ${e.message}")
        }
    }
}

/**
 * The object entries of this array, in order; entries that are not JSON objects are skipped.
 */
fun JSONArray.jsonObjects(): List<JSONObject> = JsonArrayUtils.toObjectList(this)
