/*
 * Builds one navigation button from JSON: an icon resource looked up by name, an action parsed by
 * ScreenParser, and a label read from a nested accessibility object. Every field is optional, and
 * each one that cannot be found or read stays null on its own.
 */
package app.navigation.config

import androidx.annotation.DrawableRes
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.Action
import json.JsonDeserializer
import org.json.JSONObject
import app.util.DebugLog
import app.ui.ScreenParser
import app.ui.SdkUtils

data class NavigationButtonConfig(
    @DrawableRes val icon: Int? = null,
    val action: Action? = null,
    val accessibilityLabel:String? = null,
)  {
    companion object Factory: JsonDeserializer<NavigationButtonConfig> {
        private const val ICON_KEY = "icon"
        private const val ACTION_KEY = "action"

        override fun fromJson(rawData: JSONObject): NavigationButtonConfig {
            // 0 is not a valid resource id
            val icon: Int? = SdkUtils.getDrawableResourceId(SdkTracker.appContext, rawData.optString(ICON_KEY)).takeIf { it != 0 }
            // The action is parsed only when an object sits under the action key; otherwise it
            // stays null.
            val action: Action? = rawData.optJSONObject(ACTION_KEY)?.let { ScreenParser.parseStandaloneAction(it) }

            var accessibility: String? = null
            // The label is read only when the label key is present and not JSON null.
            rawData.optJSONObject("accessibility")?.let { accessibilityObject ->
                if(accessibilityObject.has("label") && !accessibilityObject.isNull("label")) {
                    try {
                        // Any exception from getString is logged with the object, and the label
                        // stays null.
                        accessibility = accessibilityObject.getString("label")
                    } catch (e: Exception) {
                        DebugLog.logError(accessibilityObject, e.message)
                    }
                }
            }
            return NavigationButtonConfig(icon = icon, action = action, accessibilityLabel = accessibility)
        }
    }
}
