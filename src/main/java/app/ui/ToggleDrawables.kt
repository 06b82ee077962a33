/*
 * Builds a toggle background that changes with view state. Selected draws a 4dp indicator strip at
 * the bottom, focused draws a rounded fill, and selected plus focused draws the strip over the
 * fill. No entry is added for the default case, so a view that is neither selected nor focused
 * matches nothing. createTextColorList supplies the matching text colours.
 */
package app.ui

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import app.display.DensityUtils

fun createToggleDrawable(indicatorColor: Int, backgroundColor: Int): Drawable {
    val selectedLayer: Drawable = createLayerBackground(indicatorColor)
    val focusedNotSelectedLayer: Drawable = createRoundedBackground(backgroundColor)
    val defaultLayer: Drawable = LayerDrawable(arrayOf<Drawable>(focusedNotSelectedLayer, selectedLayer))
    val stateList: StateListDrawable = StateListDrawable()
    // StateListDrawable uses the first entry whose states all match. The combined entry must
    // therefore come before the single-state ones, or a selected and focused view would get only
    // the strip.
    stateList.addState(intArrayOf(android.R.attr.state_selected, android.R.attr.state_focused), defaultLayer)
    stateList.addState(intArrayOf(android.R.attr.state_selected), selectedLayer)
    stateList.addState(intArrayOf(android.R.attr.state_focused), focusedNotSelectedLayer)
    return stateList
}

private fun createRoundedBackground(backgroundColor: Int): Drawable {
    return GradientDrawable().apply {
        setColor(backgroundColor)
        cornerRadius = DensityUtils.dpToPx(4.0f)
    }
}

private fun createLayerBackground(indicatorColor: Int): Drawable {
    return LayerDrawable(
            arrayOf(
                    GradientDrawable().apply {
                        setColor(indicatorColor)
                    }
            )
    ).apply {
        // Only the single layer is sized. A fixed height with bottom gravity turns the fill into a
        // strip along the lower edge instead of covering the whole bounds.
        setLayerHeight(0, DensityUtils.intDpToPx(4))
        setLayerGravity(0, Gravity.BOTTOM)
    }
}

fun createTextColorList(): ColorStateList? {
    // The empty state array matches any view, so it must stay last to act as the fallback.
    val states = arrayOf(
        intArrayOf(android.R.attr.state_selected), // selected
        intArrayOf(android.R.attr.state_focused), // focused
        intArrayOf() // default
    )
    val colors = intArrayOf(
        0xFF181919.toInt(),
        0xFF0060FC.toInt(),
        0xFF565757.toInt()
    )
    return ColorStateList(states, colors)
}
