/*
 * Parses a JSON description of a templated list into immutable value objects: named data lists,
 * named field templates, mappings with per-property rules, and an optional position.
 * TemplatedList.fromJson drives the parse and hands each mapping, rule and position to the nested
 * Factory companions. Each Factory implements JsonDeserializer, so the JSONArray overloads used
 * for mappings and rules come from that interface. Parsing runs in one pass with no shared state,
 * and a required key that is absent surfaces as the JSON library's exception.
 */
package app.tag

import app.enumlookup.EnumLookup
import json.JsonDeserializer
import app.ui.StringProvider
import app.ui.util.toList
import org.json.JSONArray
import org.json.JSONObject

private const val FIELDS_KEY = "fields"
private const val POSITION_KEY = "position"
private const val MAPPING_KEY = "mapping"

data class TemplatedList(
    val data: Map<String, List<JSONObject>>,
    val fields: Map<String, JSONObject>,
    val mappings: List<Mapping>,
    val position: Position?,
) {
    /**
     * Places the list relative to the field named by fieldName; the alignment text is turned into
     * an enum constant through EnumLookup.
     */
    data class Position(val fieldName: String, val alignment: Alignment) {
        enum class Alignment(override val string: String): StringProvider {
            ABOVE("above"),
            BELOW("below");

            companion object Factory : EnumLookup<Alignment>(Alignment::class)
        }

        companion object Factory : JsonDeserializer<Position> {
            override fun fromJson(rawData: JSONObject): Position {
                val fieldName = rawData.getString("field_name")
                val alignment = Alignment.fromString(rawData.getString("alignment"))
                return Position(fieldName, alignment)
            }
        }
    }

    /**
     * dataKey and fieldKey come from the mapping's "data" and "field" strings and refer by name to
     * entries of TemplatedList.data and fields, but nothing here checks that those entries exist.
     */
    data class Mapping(
        val dataKey: String,
        val fieldKey: String,
        val rules: List<Rule>
    ) {
        data class Rule(
            val templateFieldName: String,
            val dataItemKey: String,
            val fieldPropertyKey: String
        ) {
            companion object Factory : JsonDeserializer<Rule> {
                override fun fromJson(rawData: JSONObject): Rule {
                    val templateFieldName = rawData.getString("template_field_name")
                    val dataItemKey = rawData.getString("data_item_key")
                    val fieldPropertyKey = rawData.getString("field_property_key")
                    return Rule(templateFieldName, dataItemKey, fieldPropertyKey)
                }
            }
        }

        companion object Factory : JsonDeserializer<Mapping> {
            override fun fromJson(rawData: JSONObject): Mapping {
                val dataKey = rawData.getString("data")
                val fieldKey = rawData.getString("field")
                // The rules key is required, so getJSONArray throws if it is absent or not an
                // array, while an empty array gives a mapping with no rules.
                val rulesJson = rawData.getJSONArray("rules")
                val rules = Rule.fromJson(rulesJson)
                return Mapping(dataKey, fieldKey, rules)
            }
        }
    }

    companion object Factory : JsonDeserializer<TemplatedList> {
        const val DEFAULT_KEY = "default"
        const val DATA_KEY = "data"

        override fun fromJson(rawData: JSONObject): TemplatedList {
            val dataJson = rawData.getJSONObject(DATA_KEY)
            // LinkedHashMap keeps the entries in the order keys() returns them.
            val data = LinkedHashMap<String, List<JSONObject>>()
            // Non-array values under data are skipped silently, so {"a":[...],"b":5} yields only
            // key a.
            val dataListKeys = dataJson.keys().asSequence().filter { dataJson[it] is JSONArray }
            for (key in dataListKeys) {
                data[key] = (dataJson[key] as JSONArray).toList()
            }

            val fieldsJson = rawData.getJSONObject(FIELDS_KEY)
            val fields = LinkedHashMap<String, JSONObject>()
            // Likewise, only object-valued fields are kept; strings, numbers or arrays under
            // fields are dropped.
            val fieldKeys = fieldsJson.keys().asSequence().filter { fieldsJson[it] is JSONObject }
            for (key in fieldKeys) {
                fields[key] = fieldsJson[key] as JSONObject
            }

            val mappingJson = rawData.getJSONArray(MAPPING_KEY)
            val mappings = Mapping.fromJson(mappingJson)

            // Position is optional: optJSONObject gives null when the key is missing or not an
            // object, and the list then has no position.
            val positionJson = rawData.optJSONObject(POSITION_KEY)
            val position = if (positionJson != null) {
                Position.fromJson(positionJson)
            } else {
                null
            }

            return TemplatedList(data, fields, mappings, position)
        }
    }
}
