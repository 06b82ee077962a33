/*
 * Loads the translation JSON asset for the device language. It then replaces the contents of
 * SdkTracker.trackingParams with the file's string entries, normalized to Java format
 * placeholders.
 */
package app.ui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.gardafen.members.sdk.SdkTracker;

import app.util.DebugLog;

public class TranslationLoader {

    public static void loadTranslations() {
        try {
            // Only these eight language codes have files; any other language, such as ja, loads
            // en.json. Read or parse errors are logged, and the existing map is left unchanged.
            HashSet<String> supportedLanguages = new HashSet<String>(Arrays.asList("es", "pt", "fr", "el", "de", "da", "zh", "it"));
            String lang = supportedLanguages.contains(getDeviceLanguage().toLowerCase()) ? getDeviceLanguage().toLowerCase() : "en";
            String file = SdkUtils.readAssetAsString(SdkTracker.appContext, "gardafen_sdk/translations/" + lang + ".json");
            loadTranslationMap(new JSONObject(file));
        } catch (Exception e) {
            String message = e.getMessage();
            DebugLog.logError(SdkUtils.class, "exception parsing translations file: " + message);
        }
    }

    public static void loadTranslationMap(JSONObject jsonObject) throws JSONException {
        HashMap<String, Object> map = JsonConverter.toMap(jsonObject);
        // Cleared only after the JSON has been converted; non-string values are skipped.
        SdkTracker.trackingParams.clear();

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() instanceof String) {
                // Keys and values are normalized the same way: %@ and %d become %s, and newlines
                // become spaces. For example, Visit #%d becomes Visit #%s.
                String key = entry.getKey().replaceAll("%@", "%s").replaceAll("\\\n", " ").replaceAll("%d", "%s");
                String value = ((String)entry.getValue()).replaceAll("%@", "%s").replaceAll("\\\n", " ").replaceAll("%d", "%s");
                SdkTracker.trackingParams.put(key, value);
            }
        }

    }

    public static String genericErrorMessage() {
        // Falls back to the untranslated English text when no theme is loaded yet.
        return SdkTracker.appTheme != null ? SdkTracker.appTheme.localize("There has been an error. Please try again later.") : "There has been an error. Please try again later.";
    }

    public static String getDeviceLanguage() {
        return SdkTracker.appContext.getResources().getConfiguration().locale.getLanguage();
    }
}
