/*
 * Styles TextViews: tinting compound drawables, turning field links into spans, alignment, hiding
 * blank text and typography with an optional font-scale cap. For each link whose text occurs in
 * the view, linkify picks a movement method and a span from the private FieldLink properties, then
 * sets the spanned text once at the end. applyTypography calls applyTypographyScaled with no cap.
 */
@file:JvmName("TextViewKt")

package app.ui.util

import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.text.style.CharacterStyle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.display.DensityUtils
import app.screens2.ScreenHost
import app.ui.ClickableSpanMovementMethod
import app.ui.FirstLinkMovementMethod
import app.ui.FontFactory
import app.ui.TypefaceSpan
import app.ui.form.Alignment
import app.ui.form.Typography
import com.gardafen.members.sdk.data.FieldLink
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.views.HighlightableSpan

// Both the target URL and the linked text are present
private val FieldLink.hasUrlAndString: Boolean
    get() = !url.isNullOrBlank() && !string.isNullOrBlank()

// Links that trigger an in-app call or screen action
private val FieldLink.isActionLink: Boolean
    get() = hasUrlAndString &&
        (url.startsWith("http://gardafen/action/call") || url.startsWith("http://gardafen/action/screen"))

/**
 * Action links are tested first, so an action URL never reaches the bold or generic branches.
 */
private val FieldLink.movementMethodForLink: MovementMethod?
    get() = when {
        isActionLink -> FirstLinkMovementMethod.getInstance()
        hasUrlAndString && url == "http://bold" -> LinkMovementMethod.getInstance()
        hasUrlAndString -> ClickableSpanMovementMethod()
        else -> null
    }

/**
 * Action links get no span, the bold marker URL gets a bold typeface span, and any other URL gets
 * a highlightable span whose click passes the URL to showError.
 */
private fun FieldLink.getFontStyleLinkSpan(color: Int, fontStyle: FontStyle, controllerActions: ScreenHost): CharacterStyle? {
    return when {
        isActionLink -> null
        hasUrlAndString && url == "http://bold" -> TypefaceSpan(fontStyle.inBold().typeface)
        hasUrlAndString -> object : HighlightableSpan(color) {
            override fun onClick(textView: View) {
                controllerActions.showError(this@getFontStyleLinkSpan.url)
            }
        }
        else -> null
    }
}

fun TextView.tintCompoundDrawables(tintColor: Int) {
    // Empty slots among the compound drawables are skipped.
    for (drawable in compoundDrawables) {
        drawable?.colorFilter = PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
    }
}

fun TextView.linkify(links: List<FieldLink>, defaultColor: Int = 0xff0060fc.toInt(), controllerActions: ScreenHost) {
    val text = text ?: return
    val spannable = SpannableString(text)
    // Keeping only links whose text occurs in the text ensures the later indexOf never returns -1.
    val validLinks = links.filter {
        it.hasUrlAndString && spannable.contains(it.string)
    }
    if (validLinks.isEmpty()) return
    validLinks.forEach { link ->
        movementMethod = link.movementMethodForLink
        val fontStyle = FontStyle(typeface ?: FontFactory.fontRegular().typeface, textSize)
        val style = link.getFontStyleLinkSpan(defaultColor, fontStyle, controllerActions) ?: return@forEach
        // Only the first occurrence of the link text is spanned.
        val start = spannable.indexOf(link.string)
        spannable.setSpan(style, start, start + link.string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    setText(spannable, TextView.BufferType.SPANNABLE)
}

fun TextView.applyTextAlign(textAlign: Alignment) {
    gravity = when (textAlign) {
        Alignment.LEFT -> Gravity.START
        Alignment.CENTER -> Gravity.CENTER
        Alignment.RIGHT -> Gravity.END
    }
}

fun TextView.setTextOrHide(text: CharSequence?) {
    setText(text)
    // Null, empty or whitespace-only text removes the view from layout, though the text is still
    // set.
    visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
}

fun TextView.applyTypographyScaled(typography: Typography, maxScale: Float? = null) {
    typeface = typography.font.typeface
    var size = DensityUtils.spToPx(typography.textSize)
    if (maxScale != null) {
        // This ratio is the user's font scale, e.g. scaledDensity 3.9 over density 3.0 gives 1.3.
        val displayDensity = Resources.getSystem().displayMetrics.scaledDensity / Resources.getSystem().displayMetrics.density
        // With maxScale 1.15 and scale 1.3, a 16sp size at 62.4px becomes 62.4 / 3.9 * 3.0 * 1.15
        // = 55.2px, which is 16sp at scale 1.15.
        if (displayDensity > maxScale) {
            // Break it down to sp again and rescale
            size = (size / Resources.getSystem().displayMetrics.scaledDensity) * (Resources.getSystem().displayMetrics.density * maxScale)
        }
    }
    // The size is already in pixels, so the PX unit keeps it from being scaled again.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    typography.lineHeight?.let { TextViewCompat.setLineHeight(this, DensityUtils.dpToPxInt(it.toInt())) }
}

fun TextView.applyTypography(typography: Typography) {
    applyTypographyScaled(typography, null)
}
