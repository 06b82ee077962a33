/*
 * Turns a title's JSON into a font style by reading it as Typography and converting that with
 * toTextStyle; the font is null when Typography.fromJsonOrNull returns null.
 */
package app.navigation.config

import com.gardafen.members.sdk.data.FontStyle
import app.ui.form.Typography
import app.ui.form.toTextStyle
import json.JsonDeserializer
import org.json.JSONObject

data class NavigationTextConfig(
    val font: FontStyle?
)  {
    companion object Factory: JsonDeserializer<NavigationTextConfig> {
        override fun fromJson(rawData: JSONObject): NavigationTextConfig {
            val font: FontStyle? = Typography.fromJsonOrNull(rawData)?.toTextStyle()
            return NavigationTextConfig(font)
        }
    }
}
