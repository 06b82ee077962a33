/*
 * Models one property change on a field as a property type, an optional string value and an
 * optional JSON payload. The nested enum maps type names found in JSON to constants through
 * EnumLookup. The companion factory reads a JSON object into an instance and falls back to UNKNOWN
 * whenever that lookup returns null, so an unrecognised type name never aborts parsing.
 */
package fieldaction

import org.json.JSONObject
import json.JsonDeserializer
import app.enumlookup.EnumLookup
import app.ui.StringProvider

data class FieldProperty(
    val type: FieldPropertyType,
    val value: String?,
    val data: JSONObject?,
) {

    /**
     * Each constant's string is the name matched against the JSON type key, and it is exposed
     * through StringProvider.
     */
    enum class FieldPropertyType(
        override val string: String,
    ) : StringProvider {
        IS_ENABLED("isEnabled"),
        IS_ERROR_STATUS("isErrorStatus"),
        IS_SELECTED("isSelected"),
        VISIBILITY("visibility"),
        TEXT("text"),
        TEXT_COLOR("textColor"),
        TINT_COLOR("tintColor"),
        IMAGE("image"),
        UPDATE_CAROUSEL_PAGES("updateCarouselPages"),
        UPDATE_ACTION_EVENT_STATES("updateActionEventStates"),
        RESET_ACTION_EVENT_STATES("resetActionEventStates"),
        ACCESSIBILITY_VISIBILITY("accessibilityVisibility"),
        UPDATE_ACTION("updateAction"),
        UPDATE_ACCESSIBILITY("updateAccessibility"),
        FOCUS_ACCESSIBILITY("focusAccessibility"),
        UPDATE_LAYOUT("updateLayout"),
        RESET_LAYOUT("resetLayout"),
        CLEAR_INPUT("clearInput"),
        UPDATE_DROPDOWN_INPUT("updateDropdownInput"),
        /**
         * UNKNOWN is the constant fromJson assigns when the lookup finds no match.
         */
        UNKNOWN("");

        companion object Factory : EnumLookup<FieldPropertyType>(
            valueClass = FieldPropertyType::class,
        )
    }

    companion object Factory : JsonDeserializer<FieldProperty> {
        const val DATA_KEY: String = "data"
        const val TYPE_KEY: String = "type"
        private const val VALUE_KEY: String = "value"

        override fun fromJson(rawData: JSONObject): FieldProperty {
            // The type key is required: getString throws JSONException when it is absent, unlike
            // value and data, which are optional.
            val typeStr: String = rawData.getString(TYPE_KEY)
            val type: FieldPropertyType = FieldPropertyType.Factory.fromStringOrNull(typeStr) ?: FieldPropertyType.UNKNOWN
            // A non-string value becomes null through the safe cast, and data is null unless the
            // data key holds a JSON object.
            val value: String? = rawData.opt(VALUE_KEY) as? String
            val data: JSONObject? = rawData.optJSONObject(DATA_KEY)

            return FieldProperty(
                type = type,
                value = value,
                data = data,
            )
        }
    }
}
