package palette2

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import palette.ColorPalette
import palettesource.PaletteDataSource

/**
 * Palettes sent in the settings are stored and looked up by id; unknown ids get the default one.
 */
@RunWith(RobolectricTestRunner::class)
class PaletteRegistryTest {
    /**
     * Holds the last saved list in memory, so nothing outlives the test.
     */
    private class MemorySource : PaletteDataSource {
        var stored: List<ColorPalette> = emptyList()
        override fun save(palettes: List<ColorPalette>) { stored = palettes }
        override fun getAll(): List<ColorPalette> = stored
    }

    @Test
    fun palettesAreReplacedBySettingsAndUnknownIdsGetTheDefault() {
        // The registry lives for the process: a source that an earlier test's app start gave it goes.
        PaletteRegistry::class.java.getDeclaredField("paletteDataSource").apply { isAccessible = true }.set(PaletteRegistry, null)
        PaletteRegistry.init(MemorySource())
        // "n" has a non-string value and does not reach the properties; only "bg" is kept.
        PaletteRegistry.applySettings(JSONObject("""{"palettes": {"dark": {"bg": "0x000000", "n": 5}}}"""))
        assertEquals(mapOf("bg" to "0x000000"), PaletteRegistry.getPalette("dark").properties)
        // An unknown id gets the very DEFAULT instance, not a copy of it.
        assertSame(ColorPalette.DEFAULT, PaletteRegistry.getPalette("light"))

        // Settings without palettes keep them; new palettes drop the old ones.
        PaletteRegistry.applySettings(JSONObject())
        assertEquals("dark", PaletteRegistry.getPalette("dark").paletteId)
        PaletteRegistry.applySettings(JSONObject("""{"palettes": {"light": {}}}"""))
        // "dark" was dropped with the old palettes, so it now gets the default.
        assertSame(ColorPalette.DEFAULT, PaletteRegistry.getPalette("dark"))
        // An empty object still makes a palette under its id, one with no properties.
        assertTrue(PaletteRegistry.getPalette("light").isEmptyPalette())
        // Only the first source is kept.
        PaletteRegistry.init(MemorySource())
        assertEquals("light", PaletteRegistry.getPalette("light").paletteId)
        // A null palette does not count as an empty palette.
        assertFalse((null as ColorPalette?).isEmptyPalette())
    }
}
