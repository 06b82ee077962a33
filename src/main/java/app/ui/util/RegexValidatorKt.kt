/*
 * Checks text entered in a form field against the regex rules in its field data, returning a pass
 * flag and the error message of the first rule that fails.
 */
package app.ui.util

import android.util.Pair
import app.ui.AppUtils
import com.gardafen.members.sdk.data.FormField
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import org.json.JSONArray

fun FormField.validateRegex(input: String?): Pair<Boolean, String?> {
    // Null or empty input fails without a message.
    if (input.isNullOrEmpty()) return Pair(false, null)

    // A field without a regex_validation array accepts any non-empty input.
    val configArray = (AppUtils.getFieldDataValue(this, "regex_validation") as? JSONArray)?.jsonObjects() ?: return Pair(true, null)

    for (config in configArray) {
        val patternString = config.optString("pattern")
        if (patternString.isEmpty()) continue

        val pattern = try {
            Pattern.compile(patternString)
        } catch (e: PatternSyntaxException) {
            continue
        }

        // A rule whose type is neither find nor inverse_find always fails, so its error is
        // returned.
        val isValid = when (config.optString("type")) {
            "find" -> pattern.matcher(input).find()
            "inverse_find" -> !pattern.matcher(input).find()
            else -> false
        }

        if (!isValid) {
            return Pair(false, config.optString("error"))
        }
    }

    return Pair(true, null)
}
