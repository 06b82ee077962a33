/*
 * Loads translations and fonts into SdkTracker's static state, with the app context and a fresh
 * theme set before each test. Robolectric qualifiers choose the device language, loadTranslations
 * fills the theme's lookup, and localize substitutes its arguments into the matched text. A map
 * passed to loadTranslationMap replaces the loaded set, so keys found only in the asset file stop
 * resolving.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.gardafen.members.sdk.SdkHelper;
import com.gardafen.members.sdk.SdkRegistry;
import com.gardafen.members.sdk.SdkTracker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start's texts and fonts: the translations of the device's language (English when the app
 * has none for it) and the font files, read from the app's assets.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslationLoaderTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        SdkTracker.appContext = app;
        // A new theme for each test drops translations loaded by an earlier one.
        SdkTracker.appTheme = new SdkHelper();
    }

    @Test
    @Config(qualifiers = "es")
    public void spanishDeviceGetsTheSpanishTexts() {
        TranslationLoader.loadTranslations();
        assertEquals("Reintentar", SdkTracker.appTheme.localize("Try Again"));
        // %@ of the file and %s of the code name the same placeholder.
        assertEquals("Progreso: 40 por ciento", SdkTracker.appTheme.localize("Flow Progress: %s percent", 40));
    }

    @Test
    @Config(qualifiers = "ja")
    public void languageWithoutTranslationsFallsBackToEnglish() {
        TranslationLoader.loadTranslations();
        assertEquals("Try Again", SdkTracker.appTheme.localize("Try Again"));
        // The English strings also fill trackingParams, keyed by the same text.
        assertEquals("Try Again", SdkTracker.trackingParams.get("Try Again"));
    }

    @Test
    public void serverTranslationsReplaceTheLoadedOnes() throws Exception {
        TranslationLoader.loadTranslations();
        // The key uses %d, the lookup %s and the value %@, and all three stand for the same
        // argument here.
        TranslationLoader.loadTranslationMap(new JSONObject().put("Visit #%d", "Consulta n.º %@"));
        assertEquals("Consulta n.º 7", SdkTracker.appTheme.localize("Visit #%s", 7));
        assertNull(SdkTracker.trackingParams.get("Try Again"));
    }

    @Test
    public void registryLoadsTheFontsFromTheAssets() {
        // Creating the registry instance loads the fonts; the returned instance itself is not
        // needed.
        SdkRegistry.getInstance(RuntimeEnvironment.getApplication());
        assertNotNull(SdkTracker.fontRegular);
        assertNotNull(SdkTracker.fontBoldItalic);
    }
}
