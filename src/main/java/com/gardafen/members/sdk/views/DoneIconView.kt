package com.gardafen.members.sdk.views

import android.content.Context
import androidx.appcompat.widget.AppCompatImageView
import app.res.DrawableIds

/**
 * Check mark shown at the end of a field once the server has accepted its value.
 */
class DoneIconView(context: Context) : AppCompatImageView(context) {

    init {
        setImageResource(DrawableIds.checkmark)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /** Shows the check mark, fading it in. */
    fun showDone() {
        // Alpha is set to 0 first, so the 200 ms fade always starts from transparent, even when
        // the mark is already showing.
        alpha = 0f
        visibility = VISIBLE
        animate().alpha(1f).setDuration(200).start()
    }
}
