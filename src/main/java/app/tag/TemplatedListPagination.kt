/*
 * Holds the pagination settings for a templated list, made up of a page size and the names of the
 * container, previous and next buttons and page-text element, all read from snake_case JSON keys.
 */
package app.tag

import json.JsonDeserializer
import org.json.JSONObject

data class TemplatedListPagination(
    val perPage: Int,
    val containerName: String,
    val prevButtonName: String,
    val nextButtonName: String,
    val pageTextName: String
) {

    companion object Factory : JsonDeserializer<TemplatedListPagination> {

        /**
         * All five keys are required, so a missing one or a non-numeric per_page throws
         * JSONException and no partial object is built.
         */
        override fun fromJson(rawData: JSONObject): TemplatedListPagination {
            val perPage = rawData.getInt("per_page")
            val containerName = rawData.getString("container_name")
            val prevButtonName = rawData.getString("previous_button_name")
            val nextButtonName = rawData.getString("next_button_name")
            val pageTextName = rawData.getString("page_text_name")

            return TemplatedListPagination(perPage, containerName, prevButtonName, nextButtonName, pageTextName)
        }
    }
}
