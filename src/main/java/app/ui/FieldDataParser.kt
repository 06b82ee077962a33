/*
 * Converts the JSONObject stored under field_data in a screen data map into FieldData, copying
 * only keys that are present so FieldData's defaults are kept. Each entry of items goes through
 * parseItem. Only items whose type equals ItemType.ITEM read header, width, icon, title, subtitle
 * and details. Links inside details are parsed by ScreenParser.parseLinks.
 */
package app.ui

import app.ui.ScreenParser.parseLinks
import app.ui.util.jsonObjects
import com.gardafen.members.sdk.data.FieldData
import com.gardafen.members.sdk.data.FieldData.FieldItem
import com.gardafen.members.sdk.data.FieldData.ItemType
import org.json.JSONObject

object FieldDataParser {

    fun parse(data: HashMap<String, Any?>): FieldData {
        val fieldData = FieldData()
        (data["field_data"] as? JSONObject)?.apply {
            if (this.has("borderWidth")) fieldData.borderWidth = this.optInt("borderWidth")
            if (this.has("borderColor")) fieldData.borderColor = this.optString("borderColor")
            if (this.has("cornerRadius")) fieldData.cornerRadius = this.optInt("cornerRadius")
            if (this.has("color")) fieldData.color = this.optString("color")
            if (this.has("items")) {
                // If items is present but is not an array, optJSONArray yields null and items
                // becomes null.
                fieldData.items = this.optJSONArray("items")?.jsonObjects()?.map { parseItem(it) }
            }
        }
        return fieldData
    }

    private fun parseItem(json: JSONObject): FieldItem = FieldItem().apply {
        if (json.has("type")) this.type = json.optString("type")
        if (json.has("height")) this.height = json.optInt("height")
        if (json.has("padding")) this.padding = json.optString("padding")

        // Items of any other type keep only type, height and padding.
        if (this.type == ItemType.ITEM.value) {
            if (json.has("isHeader")) this.isHeader = json.optBoolean("isHeader")
            if (json.has("width")) this.width = json.optInt("width")
            icon = json.optJSONObject("icon")?.let {
                FieldItem.Icon(
                    it.optString("iconName"),
                    it.optString("color"),
                    it.optString("width")
                )
            }
            title = json.optJSONObject("title")?.let {
                // isNull is true for a missing key as well as JSON null, so a title, subtitle or
                // details object without text becomes null rather than an object with empty text.
                if (!it.isNull("text")) FieldItem.Title(it.optString("text"), it.optString("params")) else null
            }
            subtitle = json.optJSONObject("subtitle")?.let {
                if (!it.isNull("text"))FieldItem.Subtitle(
                    it.optString("text"),
                    it.optString("params"),
                    it.optString("textAlignemnt"),
                    it.optString("textColor"),
                    it.optDouble("widthRelativeToScreen")
                ) else null
            }
            details = json.optJSONObject("details")?.let {
                if (!it.isNull("text")) FieldItem.Details(
                    it.optString("text"),
                    it.optString("params"),
                    it.optString("textAlignemnt"),
                    it.optString("textColor"),
                    it.optJSONArray("links")?.let { links -> parseLinks(links.jsonObjects(), null, null) }
                ) else null
            }
        }
    }
}
