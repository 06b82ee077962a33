package app.text.measure

import android.text.BoringLayout
import android.text.Layout
import android.text.TextPaint

/**
 * @return the [BoringLayout.Metrics] of [text] (a single line with no bidi or tab runs), or null
 * when the text is not boring or is wider than [width]; a [width] of 0 or less puts no bound.
 */
internal fun measureMetrics(width: Int, text: CharSequence, textPaint: TextPaint): BoringLayout.Metrics? {
    val metrics = BoringLayout.isBoring(text, textPaint) ?: return null
    // A boring layout never wraps, so metrics wider than the room given are of no use.
    return if (width > 0 && metrics.width > width) null else metrics
}

/**
 * @return the width that [text] takes on one line when drawn with [textPaint]
 */
internal fun measuredWidth(text: CharSequence, textPaint: TextPaint): Float =
    Layout.getDesiredWidth(text, 0, text.length, textPaint)

/**
 * Letter spacing adds space after the last glyph that measuring does not report, so a text drawn
 * with it may need a little more width than measured; empty text or a zero width never does.
 *
 * @return whether [width], measured for [text], may be too small to draw it with [textPaint]
 */
internal fun surfaceFlingerCanIncreaseRequiredWidth(width: Float, text: CharSequence, textPaint: TextPaint): Boolean =
    width != 0f && text.isNotEmpty() && textPaint.letterSpacing != 0f
