package app.ui.util

import app.ui.ScreenParser
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import org.json.JSONArray
import org.json.JSONObject

/**
 * A copy of this object whose nested objects and arrays are copied too, so the copy can change
 * without touching this one.
 */
fun JSONObject.deepCopy(): JSONObject = JSONObject(toString())

/**
 * The form field that this field JSON describes, parsed as a field of no screen and no list.
 */
fun JSONObject.toFormField(): FormField = ScreenParser.parseField(this, null, false, null, null)

/**
 * Puts [value] under [key] only when this object has no such key yet.
 */
fun JSONObject.putIfAbsent(key: String, value: Any) {
    if (!has(key)) {
        put(key, value)
    }
}

/**
 * Puts each key and value of [other] into this object, over any value of the same key.
 */
fun JSONObject.putAll(other: JSONObject) {
    other.keys().forEach { key -> put(key, other.opt(key)) }
}

/**
 * Removes from this object, in place, the keys for which [predicate] is false.
 *
 * @return this object
 */
fun JSONObject.filterKeys(predicate: (key: String) -> Boolean): JSONObject {
    keys().asSequence().toList().filterNot(predicate).forEach { remove(it) }
    return this
}

/**
 * Whether this API answer reports no failure: it holds no "errors" array, or an empty one.
 */
fun JSONObject.isSuccess(): Boolean = (optJSONArray("errors")?.length() ?: 0) == 0

/**
 * The JSON objects of this array, in order; entries that are not objects are left out.
 */
fun JSONArray.toList(): List<JSONObject> = JsonArrayUtils.toObjectList(this)

/**
 * The "data" object that the server sent with this screen; null when it sent none.
 */
fun Screen.toJson(): JSONObject? = data[Screen.SCREEN_DATA_KEY] as? JSONObject
