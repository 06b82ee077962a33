/*
 * Keeps an in-memory map of color palettes keyed by palette id, filled from a PaletteDataSource.
 * init must run first: it stores the source once and loads every saved palette, and later calls
 * are ignored. New palette JSON comes from a screen's "palettes" data or a settings object. It is
 * parsed and saved to the source, and then the map is rebuilt. Lookups fall back to
 * ColorPalette.DEFAULT when an id is unknown, including the per-screen header, footer and screen
 * palettes named in "paletteInfo".
 */
package palette2

import app.util.DebugLog
import app.ui.SdkUtils
import com.gardafen.members.sdk.data.Screen
import json.JsonDeserializer
import json.JsonDeserializerRegistry
import org.json.JSONObject
import palette.ColorPalette
import palettesource.PaletteDataSource
import paletteparser.PaletteParser

object PaletteRegistry {
    /**
     * Mirror of the data source's palettes, rebuilt wholly by each reload.
     */
    private val palettesById = mutableMapOf<String, ColorPalette>()
    private val paletteParser = PaletteParser()
    /**
     * Set only by init; loadPalettes and reload fail with a lateinit access error if they run
     * before it.
     */
    private lateinit var paletteDataSource: PaletteDataSource

    private fun loadPalettes(settings: JSONObject) {
        val palettes = paletteParser.parse(settings)
        paletteDataSource.save(palettes)

        reload()
    }

    @JvmStatic
    fun getPalette(paletteId: String): ColorPalette {
        // Unknown ids log the ids that are available and return ColorPalette.DEFAULT.
        return palettesById[paletteId] ?: run {
            DebugLog.logInfo(
                this,
                "No palette found with id=[$paletteId]. " +
                        "Available ids=${palettesById.keys}"
            )

            ColorPalette.DEFAULT
        }
    }

    @JvmStatic
    fun init(paletteDataSource: PaletteDataSource) {
        // Repeat calls keep the first data source and do not reload.
        if (isInitialized()) return

        this.paletteDataSource = paletteDataSource
        reload()
    }

    private fun reload() {
        palettesById.clear()
        val all = paletteDataSource.getAll()

        // If getAll holds duplicate ids, the later palette wins because putAll overwrites.
        palettesById.putAll(all.map { it.paletteId to it })
    }

    fun loadScreenPalettes(screen: Screen) {
        val palettesValue = SdkUtils.getScreenDataValue(screen, "palettes")
        // Only a JSONObject value yields settings; any other value, or none, makes the method
        // return without changes.
        val settings = (if (palettesValue is JSONObject) {
            // Prefer a registered deserializer; fall back to the raw JSON object
            @Suppress("UNCHECKED_CAST")
            val deserializer = runCatching {
                // A missing deserializer is turned into an exception so that onFailure logs it;
                // getOrNull then yields null and the raw JSON is used.
                JsonDeserializerRegistry.jsonDeserializableMap[JSONObject::class] as JsonDeserializer<JSONObject>?
                    ?: throw IllegalStateException(
                        "No [${JsonDeserializer::class.qualifiedName}] found for class ${JSONObject::class}. " +
                                "It should be added manually to ${JsonDeserializerRegistry::class.simpleName}.jsonDeserializableMap"
                    )
            }.onFailure { DebugLog.logError(JsonDeserializerRegistry, it.message) }.getOrNull()

            deserializer?.fromJsonOrNull(palettesValue) ?: palettesValue
        } else {
            null
        }) ?: return
        loadPalettes(settings)
    }

    fun applySettings(settings: JSONObject) {
        // Settings without a "palettes" object leave the registry untouched.
        val palettesJson = settings.optJSONObject("palettes") ?: return
        loadPalettes(palettesJson)
    }

    @JvmStatic
    fun isInitialized(): Boolean {
        return ::paletteDataSource.isInitialized
    }

    fun getFooterPalette(screen: Screen): ColorPalette {
        return resolvePalette(screen, "footer")
    }

    fun getHeaderPalette(screen: Screen): ColorPalette {
        return resolvePalette(screen, "header")
    }

    fun getScreenPalette(screen: Screen): ColorPalette {
        return resolvePalette(screen, "screen")
    }

    private fun resolvePalette(screen: Screen, key: String): ColorPalette {
        val paletteInfoValue = SdkUtils.getScreenDataValue(screen, "paletteInfo")
        val paletteInfo = if (paletteInfoValue is JSONObject) {
            // Prefer a registered deserializer; fall back to the raw JSON object
            @Suppress("UNCHECKED_CAST")
            val deserializer = runCatching {
                JsonDeserializerRegistry.jsonDeserializableMap[JSONObject::class] as JsonDeserializer<JSONObject>?
                    ?: throw IllegalStateException(
                        "No [${JsonDeserializer::class.qualifiedName}] found for class ${JSONObject::class}. " +
                                "It should be added manually to ${JsonDeserializerRegistry::class.simpleName}.jsonDeserializableMap"
                    )
            }.onFailure { DebugLog.logError(JsonDeserializerRegistry, it.message) }.getOrNull()

            deserializer?.fromJsonOrNull(paletteInfoValue) ?: paletteInfoValue
        } else {
            null
        }

        // Example: paletteInfo {"header":"dark"} with key "header" looks up id "dark"; with no
        // paletteInfo the empty id is looked up instead.
        val paletteId = paletteInfo?.optString(key) ?: ""
        return getPalette(paletteId)
    }
}
