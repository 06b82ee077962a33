/*
 * Holds a font, a text size and an optional line height, built from a layout object or from JSON.
 * Both builders return null unless a font and a size are present.
 */
package app.ui.form

import app.util.DebugLog
import com.gardafen.members.sdk.data.Layout2
import kotlin.math.roundToInt
import org.json.JSONObject

data class TextTypography(
    val font: Font,
    val textSize: Float,
    val lineHeight: Int?
) {
    companion object {
        /**
         * A null layout, or a layout with no font or no size, gives null; the line height is
         * rounded, so 23.5 becomes 24.
         */
        fun fromLayout(layout: Layout2?): TextTypography? {
            val font = layout?.font ?: return null
            val floatValue = layout.fontSize ?: return null
            val lineHeight = layout.lineHeight

            return TextTypography(
                font,
                floatValue,
                lineHeight?.let { it.roundToInt() }
            )
        }

        /**
         * "font" and "text_size" are required: if either is missing, JSON null or unreadable, or
         * the font name is unknown, the result is null. Read errors are logged first.
         */
        fun fromJsonOrNull(rawData: JSONObject): TextTypography? {
            val fontName: String? = if (rawData.has("font") && !rawData.isNull("font")) {
                try {
                    rawData.getString("font")
                } catch (e: Exception) {
                    DebugLog.logJsonError(rawData, e.message)
                    null
                }
            } else null
            val font = Font.fromValue(fontName ?: return null) ?: return null

            val textSize: Double? = if (rawData.has("text_size") && !rawData.isNull("text_size")) {
                try {
                    rawData.getDouble("text_size")
                } catch (e: Exception) {
                    DebugLog.logJsonError(rawData, e.message)
                    null
                }
            } else null
            val size = textSize?.toFloat() ?: return null

            // An unreadable line_height is logged and left null, but the typography is still
            // returned.
            val lineHeight: Int? = if (rawData.has("line_height") && !rawData.isNull("line_height")) {
                try {
                    rawData.getInt("line_height")
                } catch (e: Exception) {
                    DebugLog.logJsonError(rawData, e.message)
                    null
                }
            } else null

            return TextTypography(font, size, lineHeight)
        }
    }
}

/**
 * The name that most callers give these values.
 */
typealias Typography = TextTypography
