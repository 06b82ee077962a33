package com.ixsafen.android.sdk.capture.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.annotation.DimenRes
import androidx.annotation.StringRes

fun View.toVisible() {
    visibility = View.VISIBLE
}

fun View.toGone() {
    visibility = View.GONE
}

/**
 * Changes the view's margin layout params in block and sets them back, so the view lays out
 * again.
 */
fun View.changeLayoutParams(block: (ViewGroup.MarginLayoutParams) -> Unit) {
    // Throws ClassCastException when the parent's layout params carry no margins.
    val params = layoutParams as ViewGroup.MarginLayoutParams
    block(params)
    layoutParams = params
}

/**
 * A dimension resource in pixels.
 */
fun dimen(context: Context, @DimenRes dimenRes: Int): Float = context.resources.getDimension(dimenRes)

fun View.setContentDescription(@StringRes stringRes: Int) {
    contentDescription = context.getString(stringRes)
}

/**
 * Fades the view to targetAlpha over durationMillis.
 */
fun View.animateToAlpha(targetAlpha: Float, durationMillis: Long = 200L) {
    // A new fade cancels one still running on alpha and starts from the current value.
    animate().alpha(targetAlpha).setDuration(durationMillis).start()
}

/**
 * Moves accessibility focus to this view once it is attached, so a screen reader starts here.
 */
fun View.setDefaultAccessibilityFocus() {
    post {
        performAccessibilityAction(android.view.accessibility.AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    }
}
