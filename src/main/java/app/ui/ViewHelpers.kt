/*
 * Gives views a distinct focused look and climbs view hierarchies. applyFocusBackground chooses a
 * focused drawable from the view's current background (the color returned by
 * PulseColors.normalizeColor for plain colors, the focusedBackground color for gradients and for
 * state lists lacking a focused entry) and wraps the old background with createFocusSelector. The
 * two ancestor searches follow parent links from a view, one by class and one by id within a depth
 * limit. createFocusColorList builds the same focused-first pairing as a ColorStateList.
 */
package app.ui

import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import androidx.core.content.res.ResourcesCompat
import app.res.ColorRes
import app.res.DrawableIds

object ViewHelpers {

    @JvmStatic
    fun applyFocusBackground(view: View) {
        val currentBackground = view.background

        // Other drawable types are left as they are. A second call on a wrapped view finds a state
        // list with a focused entry and keeps it.
        when (currentBackground) {
            // A view without a background gets a preset focus background resource instead of a
            // selector.
            null -> view.setBackgroundResource(DrawableIds.defaultFocusBackground)
            is ColorDrawable -> {
                val normalizedColor = PulseColors.normalizeColor(currentBackground.color)
                val focusedColor = ColorDrawable(normalizedColor)
                view.background = createFocusSelector(currentBackground, focusedColor)
            }
            is GradientDrawable -> {
                val accentColorInt = ResourcesCompat.getColor(
                    view.resources,
                    ColorRes.focusedBackground, null
                )
                val focusedColor = ColorDrawable(accentColorInt)
                view.background = createFocusSelector(currentBackground, focusedColor)
            }
            is StateListDrawable -> {
                // A list that already has a focused entry is kept; any other is wrapped, since a
                // focused entry added after its catch-all entry would never be picked.
                if ((0 until currentBackground.stateCount).none { currentBackground.getStateSet(it).contains(android.R.attr.state_focused) }) {
                    val accentColorInt = ResourcesCompat.getColor(
                        view.resources,
                        ColorRes.focusedBackground, null
                    )
                    val focusedColor = ColorDrawable(accentColorInt)
                    view.background = createFocusSelector(currentBackground, focusedColor)
                }
            }
        }
    }

    @JvmStatic
    fun createFocusSelector(regular: Drawable, focused: Drawable): Drawable {
        // StateListDrawable uses the first entry whose state set matches, and the empty set
        // matches every state, so the focused entry must be added first.
        val selector = StateListDrawable()
        selector.addState(intArrayOf(android.R.attr.state_focused), focused)
        selector.addState(intArrayOf(), regular)
        return selector
    }

    // Searches the view hierarchy to find the first ancestor matching the specified type.
    @JvmStatic
    fun <T : ViewParent> findParentOfType(view: View, parentClass: Class<T>): T? {
        // Starts at the direct parent, so the view itself is never returned; yields null once the
        // root is passed without a match.
        var v: ViewParent? = view.parent

        while (v != null && !parentClass.isInstance(v)) {
            v = v.parent
        }

        @Suppress("UNCHECKED_CAST")
        return v as? T
    }

    // Walks up at most maxDepth parents until a group with the given id is found.
    @JvmStatic
    fun findAncestorGroup(v: View, aGroupId: Int, maxDepth : Int = Int.MAX_VALUE) : ViewGroup? {
        // Depth counts steps above the direct parent: with maxDepth 0 the direct parent is
        // returned whatever its id. The search returns null at a parent that is not a ViewGroup,
        // and once maxDepth is reached it returns the last group visited even when its id differs.
        var group : ViewGroup? = v.parent as? ViewGroup
        var lv  = 0
        while (lv < maxDepth && group != null && group.id != aGroupId) {
            group = group.parent as? ViewGroup
            lv++
        }
        return group
    }

    @JvmStatic
    fun createFocusColorList(defaultColor : Int, focusedColor : Int): ColorStateList {
        // Same first-match order as createFocusSelector: the focused entry comes before the empty
        // catch-all.
        return ColorStateList(
                arrayOf(
                        intArrayOf(android.R.attr.state_focused),
                        IntArray(0)
                ),
                intArrayOf(
                        focusedColor,
                        defaultColor
                )
        )
    }
}
