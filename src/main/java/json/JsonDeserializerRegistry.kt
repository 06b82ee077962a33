package json

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * The deserializer of each class that a screen's data may hold in JSON form.
 *
 * A value in screen or field data may arrive wrapped in an object, `{"value": <value>}`; the
 * entries for [String], [JSONObject] and [JSONArray] unwrap it (and fail, so fromJsonOrNull gives
 * null, when the object is no such wrapper). Any other class is served by its companion object
 * when that implements [JsonDeserializer] (for example WaitingRoomData.Factory); it is looked up
 * the first time the class is asked for.
 */
object JsonDeserializerRegistry {
    private const val TAG = "JsonDeserializerRegistry"
    private const val VALUE_KEY = "value"

    /** Unwraps a string value. */
    private object StringValue : JsonDeserializer<String> {
        /**
         * A cast, not getString: getString would turn a number into its text, while this throws
         * for anything but a string.
         */
        override fun fromJson(rawData: JSONObject): String = rawData.get(VALUE_KEY) as String
    }

    /** Unwraps an object value. */
    private object ObjectValue : JsonDeserializer<JSONObject> {
        override fun fromJson(rawData: JSONObject): JSONObject = rawData.getJSONObject(VALUE_KEY)
    }

    /** Unwraps an array value. */
    private object ArrayValue : JsonDeserializer<JSONArray> {
        override fun fromJson(rawData: JSONObject): JSONArray = rawData.getJSONArray(VALUE_KEY)
    }

    /**
     * Deserializers by the class they build. Reading a class that has none gives null.
     */
    val jsonDeserializableMap: Map<KClass<*>, JsonDeserializer<*>> = DeserializerMap(
        mapOf(
            String::class to StringValue,
            JSONObject::class to ObjectValue,
            JSONArray::class to ArrayValue,
        )
    )

    /** The deserializer registered for [type], cast to the type the caller expects. */
    @Suppress("UNCHECKED_CAST")
    fun <D> get(type: KClass<*>): D? = jsonDeserializableMap[type] as D?

    /** The deserializer registered for [T]. */
    @Suppress("UNCHECKED_CAST")
    inline fun <reified T : Any> instanceFor(): JsonDeserializer<T>? =
        jsonDeserializableMap[T::class] as JsonDeserializer<T>?

    /**
     * Reads [json] with the deserializer registered for [T]; null when there is none or the JSON
     * can't be read.
     */
    inline fun <reified T : Any> deserialize(json: JSONObject): T? = instanceFor<T>()?.fromJsonOrNull(json)

    /** Logs a failed lookup. */
    fun logError(message: String?) {
        Log.e(TAG, message ?: "unknown error")
    }

    /**
     * The fixed entries, plus each companion deserializer found so far.
     */
    private class DeserializerMap(fixed: Map<KClass<*>, JsonDeserializer<*>>) :
        AbstractMap<KClass<*>, JsonDeserializer<*>>() {
        /**
         * A concurrent map, so lookups from several threads can store at once. Classes with no
         * deserializer are not remembered, so each lookup of them scans the fields again.
         */
        private val known = ConcurrentHashMap<KClass<*>, JsonDeserializer<*>>(fixed)

        /**
         * Only what was found so far, so size and iteration leave out classes never asked for.
         */
        override val entries: Set<Map.Entry<KClass<*>, JsonDeserializer<*>>>
            get() = known.entries

        override fun get(key: KClass<*>): JsonDeserializer<*>? =
            known[key] ?: companionDeserializer(key)?.also { known[key] = it }

        /**
         * Runs the lookup, so it may find and store a companion.
         */
        override fun containsKey(key: KClass<*>): Boolean = get(key) != null

        /**
         * A Kotlin companion object is a static field of its class; the first one that is a
         * deserializer is the class's own.
         */
        private fun companionDeserializer(type: KClass<*>): JsonDeserializer<*>? {
            // declaredFields includes private fields.
            val field = type.java.declaredFields.firstOrNull {
                Modifier.isStatic(it.modifiers) && JsonDeserializer::class.java.isAssignableFrom(it.type)
            } ?: return null
            return try {
                // Needed when the field is not public, as for a private companion.
                field.isAccessible = true
                // Static, so no instance is passed.
                field.get(null) as JsonDeserializer<*>?
            } catch (e: Exception) {
                // A reflection failure is logged and gives null, as a class with no deserializer
                // does.
                Log.e(TAG, "Can't read the deserializer of $type: ${e.message}")
                null
            }
        }
    }
}
