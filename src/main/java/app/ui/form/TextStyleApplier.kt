package app.ui.form

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.gardafen.members.sdk.data.Layout2
import com.gardafen.members.sdk.views.CtaFieldView
import app.display.DensityUtils
import kotlin.math.roundToInt

/**
 * Apply text style attributes from a layout to a view.
 * Sets typeface, text size (with optional maximum scaling), alignment, letter spacing, and line height.
 *
 * @param fieldView The view to apply text style to (TextView or CtaFieldView)
 * @param layout The Layout2 source containing text style attributes
 */
fun applyTextStyle(fieldView: View, layout: Layout2) {
    // Views that are neither a TextView nor a CtaFieldView are left untouched.
    val textView: TextView = when {
        fieldView is TextView -> fieldView
        fieldView is CtaFieldView -> fieldView.getLabel()
        else -> return
    }

    // Font/Typeface
    layout.font?.let { font ->
        textView.typeface = font.typeface
    }

    // Text size with max scaling
    layout.fontSize?.let { fontSize ->
        val fontSizeDpFloat = fontSize.toFloat()

        // With a maximum, the size is capped at maximum/base times the base, else it scales with
        // the system font setting.
        layout.fontSizeMax?.let { fontSizeMax ->
            val maxFontSizeDpFloat = fontSizeMax.toFloat()
            // A maximum below the base is raised to the base, so the cap never shrinks text below
            // its own size.
            val maxFontSizeDp: Float = if (maxFontSizeDpFloat < fontSizeDpFloat) {
                // max font size can't be less than the min (DEFAULT) font size
                fontSizeDpFloat
            } else {
                maxFontSizeDpFloat
            }

            val displayMetrics = textView.context.resources.displayMetrics
            val maxFontSizeScale = maxFontSizeDp / fontSizeDpFloat
            // scaledDensity/density is the user's font scale, e.g. 1.3 when system text is set 30%
            // larger.
            val deviceFontSizeScale = displayMetrics.scaledDensity / displayMetrics.density
            // Take the smaller zoom: base 16, max 20 allows 1.25; a device scale of 1.3 is capped
            // to 1.25 and gives 20dp.
            val maxFontZoom: Float = if (deviceFontSizeScale > maxFontSizeScale) {
                maxFontSizeScale
            } else {
                deviceFontSizeScale
            }

            // Converted to pixels by hand because SP would apply the uncapped system font scale
            // again.
            val fontSizeZoomedDp = fontSizeDpFloat * displayMetrics.density * maxFontZoom
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeZoomedDp)
        } ?: run {
            // Without a maximum the size follows the system font scale without limit.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeDpFloat)
        }
    }

    // Text alignment
    layout.textAlign?.let { align ->
        when (align) {
            // Only these three values map to a gravity; any other leaves the gravity unchanged.
            Alignment.LEFT -> textView.gravity = Gravity.LEFT
            Alignment.CENTER -> textView.gravity = Gravity.CENTER
            Alignment.RIGHT -> textView.gravity = Gravity.RIGHT
            else -> {}
        }
    }

    // Letter spacing
    layout.letterSpacing?.let { letterSpacing ->
        textView.letterSpacing = letterSpacing.toFloat()
    }

    // Line height
    layout.lineHeight?.let { lineHeight ->
        TextViewCompat.setLineHeight(textView, DensityUtils.dpToPx(lineHeight.toFloat()).roundToInt())
    }
}
