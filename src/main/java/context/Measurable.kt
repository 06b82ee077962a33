package context

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints

/**
 * Extends [IntrinsicMeasurable], so callers can query intrinsic sizes before calling [layout].
 */
interface Measurable : IntrinsicMeasurable {
    /**
     * Measures with the given [constraints] and returns the resulting [Placeable].
     *
     * @param constraints The constraints given by the parent layout that must be satisfied.
     */
    fun layout(constraints: Constraints): Placeable
}
