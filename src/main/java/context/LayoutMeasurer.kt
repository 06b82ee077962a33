package context

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * A [Modifier.Element] that measures and places a wrapped [Measurable].
 */
interface LayoutMeasurer : Modifier.Element {
    /**
     * Measure the layout with the [constraints] by measuring and placing [measurable] and returning
     * the size of this layout.
     */
    fun MeasureScope.measure(measurable: Measurable, constraints: Constraints): MeasureResult
}
