package palette

import app.res.DataStore
import com.activeandroid.ActiveAndroid
import com.activeandroid.query.Select
import palettesource.PaletteDataSource

/**
 * Keeps the palettes in the database, one [PaletteProperty] row per colour of a palette, and in
 * the data store's memory, so that they are read from the database once per launch.
 */
class PaletteDataSourceAdapter(private val dataStore: DataStore) : PaletteDataSource {

    override fun save(palettes: List<ColorPalette>) {
        // An id repeated in the list has its rows deleted once, and the rows of all its copies are
        // saved.
        val ids = palettes.map { it.paletteId }.toSet()
        // Deletes and inserts share one transaction, so a failure rolls back and leaves the old
        // rows in place.
        ActiveAndroid.beginTransaction()
        try {
            // The rows of a palette that is saved again are replaced as a whole.
            for (paletteId in ids) {
                Select().from(PaletteProperty::class.java).where("palette_id = ?", paletteId)
                    .execute<PaletteProperty>()
                    .forEach { it.delete() }
            }
            for (palette in palettes) {
                palette.properties.forEach { (key, value) -> PaletteProperty(key, value, palette.paletteId).save() }
            }
            ActiveAndroid.setTransactionSuccessful()
        } finally {
            ActiveAndroid.endTransaction()
        }
        val cached = dataStore.palettes
        // An empty cache is left alone; getAll then loads everything from the database, the new
        // rows included.
        if (cached.isNotEmpty()) {
            cached.removeAll { it.paletteId in ids }
            cached.addAll(palettes)
        }
    }

    override fun getAll(): List<ColorPalette> {
        val cached = dataStore.palettes
        if (cached.isEmpty()) {
            // Rows of every palette, grouped back by id in the order each id first appears. With
            // no rows the cache stays empty, and each call reads the database again.
            val rows = Select().from(PaletteProperty::class.java).execute<PaletteProperty>()
            val palettes = rows.groupBy { it.paletteId }.map { (paletteId, properties) ->
                ColorPalette(paletteId, properties.associate { it.key to it.value })
            }
            dataStore.addPalettes(palettes)
        }
        return cached.toList()
    }
}
