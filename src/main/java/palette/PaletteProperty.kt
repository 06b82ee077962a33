/*
 * Persists one key/value colour property as a row in the palette_property table, tagged with its
 * palette id. The empty constructor lets the ORM create instances.
 */
package palette

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

@Table(name = "palette_property")
class PaletteProperty : Model {

    @Column(name = "key")
    var key = ""

    @Column(name = "value")
    var value = ""

    @Column(name = "palette_id")
    var paletteId = ""

    constructor()

    constructor(key: String, value: String, paletteId: String) : this() {
        this.key = key
        this.value = value
        this.paletteId = paletteId
    }
}
