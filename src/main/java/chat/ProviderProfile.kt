/*
 * Reads a provider's name, salutation and specialty from JSON through the companion deserializer,
 * so callers use ProviderProfile.fromJson.
 */
package chat

import json.JsonDeserializer
import org.json.JSONObject

class ProviderProfile(val firstName: String, val lastName: String, val salutation: String, val specialityName: String) {
    companion object Factory : JsonDeserializer<ProviderProfile> {
        private const val FIRST_NAME_KEY = "first_name"
        private const val LAST_NAME_KEY = "last_name"
        private const val SALUTATION_KEY = "salutation"
        private const val SPECIALTY_NAME_KEY = "specialty_name"

        override fun fromJson(rawData: JSONObject): ProviderProfile {
            // optString does not throw on a missing key. It yields a default string, so the
            // profile is always built, even from partial JSON.
            val firstName: String = rawData.optString(FIRST_NAME_KEY)
            val lastName: String = rawData.optString(LAST_NAME_KEY)
            val salutation: String = rawData.optString(SALUTATION_KEY)
            val specialityName: String = rawData.optString(SPECIALTY_NAME_KEY)
            return ProviderProfile(firstName, lastName, salutation, specialityName)
        }
    }
}
