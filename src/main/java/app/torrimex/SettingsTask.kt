/*
 * Fetches the settings JSON with a POST that has no parameters. When the call succeeds with a JSON
 * object, it applies the colors, translations and palette settings, then returns the same object
 * as data. Each apply step reads its own optional section and does nothing when that section is
 * absent, so a partial settings response updates only what it contains.
 */
package app.torrimex

import app.operation.OperationStatus
import app.operation.ResultOperation
import app.operation.ResultOperation.OperationResult
import app.util.DebugLog
import app.ui.PulseColors
import app.ui.TranslationLoader
import palette2.PaletteRegistry
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.api.ApiClient
import org.json.JSONException
import org.json.JSONObject

internal class SettingsTask : ResultOperation<JSONObject>() {

    override val isRequiresScope: Boolean = true

    override suspend fun createResultAsync(): OperationResult<JSONObject> {
        val result = SdkTracker.apiConfig.makeApiCall(ApiClient.HttpMethod.POST, "settings", null, false)
        val success = result.first
        val response = result.second

        // The type check smart-casts response, so a successful call that returns something other
        // than a JSONObject is reported as FAILED.
        return if (success && response is JSONObject) {
            DebugLog.logInfo(this, "successfully retrieved settings")

            applyColors(response)
            applyTranslations(response)
            applyPaletteConfig(response)

            return OperationResult(OperationStatus.SUCCESS, response)
        } else {
            DebugLog.logError(this, "error retrieving settings")
            OperationResult(OperationStatus.FAILED, null)
        }
    }

    private fun applyColors(response: JSONObject) {
        // Apply colors if present
        val colors = response.optJSONObject("colors")

        // Logged before the null check, so a response without a colors object logs null.
        DebugLog.logInfo(this, "retrieved settings colors: $colors")

        if (colors == null) return

        // -0x2 is passed as the fallback and compared afterwards. When parseHexColor returns it,
        // the matching SdkTracker color keeps its current value.
        val color1 = PulseColors.parseHexColor(colors.optString("error_text_color"), -0x2)
        if (color1 != -0x2) SdkTracker.errorTextColor = color1

        val color2 = PulseColors.parseHexColor(colors.optString("error_color"), -0x2)
        if (color2 != -0x2) SdkTracker.errorColor = color2

        val color3 = PulseColors.parseHexColor(colors.optString("secondary_color"), -0x2)
        if (color3 != -0x2) SdkTracker.secondaryColor = color3

        val color4 = PulseColors.parseHexColor(colors.optString("tertiary_color"), -0x2)
        if (color4 != -0x2) SdkTracker.tertiaryColor = color4

        val color5 = PulseColors.parseHexColor(colors.optString("primary_color"), -0x2)
        if (color5 != -0x2) SdkTracker.primaryColor = color5
    }

    private fun applyTranslations(response: JSONObject) {
        val translations = response.optJSONObject("translations")

        if (translations == null) {
            return
        }
        try {
            TranslationLoader.loadTranslationMap(translations)
        } catch (e: JSONException) {
            DebugLog.logInfo(this, "error parsing translations: ${e.message}")
        }
    }

    private fun applyPaletteConfig(response: JSONObject) {
        // When the registry is not initialized, the palette settings in this response are skipped
        // rather than kept for later.
        if (PaletteRegistry.isInitialized()) {
            PaletteRegistry.applySettings(response)
        }
    }
}
