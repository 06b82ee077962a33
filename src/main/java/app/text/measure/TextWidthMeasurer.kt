package app.text.measure

import android.text.BoringLayout
import android.text.Layout
import android.text.TextPaint

internal class TextWidthMeasurer(
  private val text: CharSequence,
  private val textPaint: TextPaint,
  private val width: Int,
) {

  /** The [BoringLayout.Metrics] for [text], or null. */
  val metrics: BoringLayout.Metrics? by lazy(LazyThreadSafetyMode.NONE) {
    measureMetrics(width, text, textPaint)
  }

  /** The desired width of [text]. */
  val desiredWidth: Float by lazy(LazyThreadSafetyMode.NONE) {
    measuredWidth(text, textPaint)
  }

  /** The width of [text], padded by half a pixel where needed. */
  val adjustedWidth: Float by lazy(LazyThreadSafetyMode.NONE) {
    // Uses the boring-layout width when the text is boring, otherwise measures the full range.
    val baseWidth: Float = metrics?.width?.toFloat()
      ?: Layout.getDesiredWidth(text, 0, text.length, textPaint)
    // A half-pixel pad is added only when the check says the surface may need more width than
    // measured.
    if (surfaceFlingerCanIncreaseRequiredWidth(baseWidth, text, textPaint)) {
      baseWidth + 0.5f
    } else {
      baseWidth
    }
  }
}
