package context

import app.density.Density
import androidx.compose.ui.Modifier

/**
 * Element that derives a new value from [value] for the given [density].
 */
interface ElementAccess : Modifier.Element {
    /**
     * Both the input and the result may be null, and the result's type is left to the
     * implementation.
     */
    fun transformValue(density: Density, value: Any?) : Any?
}
