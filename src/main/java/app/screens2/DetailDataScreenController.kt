/*
 * Fills a screen's fields from the detail_data object inside its screen_data, then lets the base
 * class bind the screen. Each field looks up a value under its own name. A blank value marks the
 * field with the ignore param. A non-blank value is written into the field's text, image or title,
 * depending on the field type, and clears that mark. Text labels flagged as links get a single
 * link whose text and URL are both the value. Web images get a green border when the data contains
 * available_now.
 */
package app.screens2

import app.base.BaseScreen
import app.ui.PulseColors
import com.gardafen.members.sdk.data.FieldLink
import com.gardafen.members.sdk.data.Layout2
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.FormTextLabelView
import org.json.JSONObject

open class DetailDataScreenController : BaseScreen() {

    // Companion Object
    companion object {}

    override fun bindScreen(screen: Screen) {
        val fieldData = screen.data["screen_data"]
        if (fieldData is JSONObject) {
            val data: JSONObject? = fieldData.optJSONObject("detail_data")
            if (data != null) {
                for (field in screen.fields) {
                    val params = field.params
                    val value = data.optString(field.name)
                    // optString returns an empty string for a missing key, so absent and blank
                    // values are treated alike.
                    if (value.isBlank()) {
                        params.add("JalriRaOptionIgnore")
                    } else {
                        when (field.type) {
                            FormTextLabelView.TYPE_NAME -> {
                                field.text = value
                                if (params.contains("JalriRaOptionIsLink")) {
                                    field.links.clear()
                                    val link = FieldLink()
                                    link.string = value
                                    link.url = value
                                    link.field = field
                                    field.links.add(link)
                                }
                            }
                            "webImage" -> {
                                field.image = value
                                if (data.has("available_now")) {
                                    // A layout is created only when none exists, so any existing
                                    // layout settings are kept apart from the border.
                                    if (field.layout == null) {
                                        field.layout = Layout2()
                                    }
                                    field.layout?.borderThickness = 4f
                                    field.layout?.borderColor = PulseColors.resolveColor(activity, "green")
                                }
                            }
                            "text" -> {
                                field.title = value
                            }
                        }
                        // The mark is removed for every non-blank value, including field types
                        // that no branch handles. A field marked on an earlier binding loses the
                        // mark once its value is present.
                        params.remove("JalriRaOptionIgnore")
                    }
                }
            }
        }
        super.bindScreen(screen)
    }
}
