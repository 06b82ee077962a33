/*
 * Builds a navigation bar setup from JSON: an optional title style and optional left and right
 * buttons, each read from its own nested object under a fixed key. Each part is handed to its own
 * config's fromJsonOrNull, so one missing or rejected part leaves only that field null and never
 * stops the rest of the bar from being built.
 */
package app.navigation.config

import json.JsonDeserializer
import org.json.JSONObject

data class NavigationBarConfig(
    val titleConfig: NavigationTextConfig?,
    val leftButtonConfig: NavigationButtonConfig?,
    val rightButtonConfig: NavigationButtonConfig?,
)  {
    companion object Factory: JsonDeserializer<NavigationBarConfig> {
        const val NAVIGATION_BAR_CONFIG_KEY = "navigation_bar_config"
        private const val TITLE_CONFIG_KEY = "title_config"
        private const val LEFT_BUTTON_CONFIG_KEY = "left_button_config"
        private const val RIGHT_BUTTON_CONFIG_KEY = "right_button_config"

        override fun fromJson(rawData: JSONObject): NavigationBarConfig {
            // optJSONObject gives null when the key is absent or holds a non-object, so ?.let
            // skips parsing; the same pattern repeats for both buttons.
            val titleConfig: NavigationTextConfig? = rawData.optJSONObject(TITLE_CONFIG_KEY)?.let { json ->
                NavigationTextConfig.fromJsonOrNull(json)
            }
            val leftButtonConfig: NavigationButtonConfig? = rawData.optJSONObject(LEFT_BUTTON_CONFIG_KEY)?.let { json ->
                NavigationButtonConfig.fromJsonOrNull(json)
            }
            val rightButtonConfig: NavigationButtonConfig? = rawData.optJSONObject(RIGHT_BUTTON_CONFIG_KEY)?.let { json ->
                NavigationButtonConfig.fromJsonOrNull(json)
            }
            return NavigationBarConfig(
                titleConfig = titleConfig,
                leftButtonConfig = leftButtonConfig,
                rightButtonConfig = rightButtonConfig
            )
        }
    }
}
