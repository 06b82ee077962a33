/*
 * Shapes and styles Views: outline providers, drawable state arrays, tag storage, padding and
 * corner radius. Tag lists and the flagged marker are stored in the view's keyed tags under
 * ItemIds keys, so getTags, setTags, hasAnyTag, isFlagged and setFlagged share that storage. The
 * corner helpers install an outline provider and turn on clipping, while applyStatusStates and
 * setPressedState build state arrays for drawables.
 */
package app.ui.util

import android.graphics.Outline
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.view.ViewOutlineProvider
import app.display.DensityUtils
import app.res.ItemIds
import app.res.StateIds
import app.ui.DimenUtils
import app.ui.PulseStateDrawable
import com.gardafen.members.sdk.data.Layout2
import com.gardafen.members.sdk.views.Padding
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer.FieldStatus

/**
 * In every branch the outline is a rectangle with sides equal to the shorter side, centered, with
 * radius half that side. For example, 200x80 gives extra 120, offset 60, a rect from 60 to 140 by
 * 0 to 80 and radius 40: a centered circle of diameter 80.
 */
val roundOutlineProvider = object : ViewOutlineProvider() {
    override fun getOutline(view: View?, outline: Outline?) {
        if (view == null) return

        val width = view.width
        val height = view.height

        if (width > height) {
            // Landscape rectangle: capsule ends on left and right
            val rectHeight = height
            val extraWidth = width - rectHeight
            val leftOffset = extraWidth / 2
            val rect = Rect(leftOffset, 0, width - leftOffset, height)
            outline?.setRoundRect(rect, rectHeight / 2f)
        } else if (width < height) {
            // Portrait rectangle: capsule ends on top and bottom
            val rectWidth = width
            val extraHeight = height - rectWidth
            val topOffset = extraHeight / 2
            val rect = Rect(0, topOffset, width, height - topOffset)
            outline?.setRoundRect(rect, rectWidth / 2f)
        } else {
            // Square: just make it a circle
            outline?.setRoundRect(0, 0, width, height, height / 2f)
        }
    }
}

/**
 * DEFAULT returns the same array, while every other status returns a new array with one pulse
 * state value appended.
 */
fun IntArray.applyStatusStates(status: FieldStatus): IntArray {
    return when (status) {
        FieldStatus.DEFAULT -> this
        FieldStatus.WARNING -> this + PulseStateDrawable.PulseState.WARNING.value
        FieldStatus.ERROR -> this + PulseStateDrawable.PulseState.ERROR.value
        FieldStatus.FOCUSED -> this + PulseStateDrawable.PulseState.FOCUSED.value
        FieldStatus.VIEW_ONLY -> this + PulseStateDrawable.PulseState.LOCKED.value
        FieldStatus.DISABLED -> this + PulseStateDrawable.PulseState.DISABLED.value
    }
}

fun View.hasAnyTag(tagsToFind: List<String>): Boolean {
    // A view with nothing stored under the tags key, or a non-list value there, counts as having
    // no tags.
    val viewTags = this.getTags() ?: return false
    return viewTags.any { it in tagsToFind }
}

fun View.getTags(): List<String>? {
    return getTag(ItemIds.TAGS) as? List<String>
}

fun roundOutline(radius: Float): ViewOutlineProvider {
    return object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            // The radius is fixed when the provider is made and applies to the full current
            // bounds.
            outline.setRoundRect(0, 0, view.width, view.height, radius)
        }
    }
}

fun View.setCornerRadius(radius: Float) {
    outlineProvider = roundOutline(radius)
    // Clipping makes the view's content follow the rounded outline, not only its shadow.
    clipToOutline = true
}

fun View.applyLayoutCorners(layout: Layout2) {
    layout.cornerRadius?.let {
        // The layout radius is in dp and is converted to pixels; a null radius leaves the view
        // unchanged.
        setCornerRadius(DensityUtils.dpToPx(it))
    }
}

fun View.visibleRectOf(offset: Point? = null): Rect {
    val rect = Rect()
    // The boolean result is dropped, so callers receive only the rectangle.
    getGlobalVisibleRect(rect, offset)
    return rect
}

fun View.isFlagged(): Boolean {
    // A missing or non-Boolean tag counts as not flagged.
    return getTag(ItemIds.FLAGGED) as? Boolean ?: false
}

fun View.setTags(tagsList: List<String>) {
    setTag(ItemIds.TAGS, tagsList)
}

fun View.applyPadding(padding: Padding) {
    setPadding(
        DimenUtils.dpToPx(context, padding.left),
        DimenUtils.dpToPx(context, padding.top),
        DimenUtils.dpToPx(context, padding.right),
        DimenUtils.dpToPx(context, padding.bottom)
    )
}

fun View.setPressedState(isPressed: Boolean) {
    background?.apply {
        // Pressing appends PRESSED to the drawable's current state; releasing removes every
        // PRESSED entry. Nothing happens when the view has no background.
        setState(if (isPressed) state + StateIds.PRESSED else state.filter { it != StateIds.PRESSED }.toIntArray())
    }
}

fun View.setFlagged(flagged: Boolean) {
    this.setTag(ItemIds.FLAGGED, flagged)
}
