/*
 * Card that fades a warning text in, announces it for accessibility, and hides itself again after
 * DEBOUNCE_TIME. show() is rate-limited through lastShownTime. hideRunnable ties the scheduled
 * auto-hide to hide(), so the hide can be cancelled on a manual hide or on detach.
 */
package com.gardafen.videocallui.internal

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import app.res.R.layout as LayoutIds
import app.res.R.id as ViewIds

internal class BottomWarningView(context: Context, attrs: AttributeSet?) : MaterialCardView(context, attrs) {

    private val textView: TextView
    /**
     * Wall-clock time of the last accepted show(); because it starts at 0, the first call always
     * passes.
     */
    private var lastShownTime = 0L

    private val hideRunnable = Runnable { hide() }

    init {
        FrameLayout.inflate(this.context, LayoutIds.bottom_warning_view, this)
        if (!isInEditMode) {
            visibility = GONE
        }
        textView = findViewById<View>(ViewIds.tdh_warning_text_view) as TextView
    }

    /**
     * Acts only after the fade-in's start action has set VISIBLE, and drops the pending auto-hide
     * so it cannot fire again later.
     */
    fun hide() {
        if (visibility == VISIBLE) {
            removeCallbacks(hideRunnable)
            animate().setDuration(DURATION)
                .alpha(0.0f)
                .withEndAction { visibility = GONE }
                .start()
        }
    }

    override fun onDetachedFromWindow() {
        // Removing the callback stops the auto-hide from running after the view has left its
        // window.
        visibility = GONE
        removeCallbacks(hideRunnable)
        super.onDetachedFromWindow()
    }

    fun show() {
        // Shown again only after the display time plus one more debounce period
        if (visibility == GONE && System.currentTimeMillis() > lastShownTime + DEBOUNCE_TIME + DEBOUNCE_TIME) {
            lastShownTime = System.currentTimeMillis()
            textView.text?.let {
                announceForAccessibility(it)
            }
            alpha = 0.0f
            animate().setDuration(DURATION)
                .alpha(1.0f)
                .withStartAction {
                    // The auto-hide is scheduled when the fade-in starts, so the card stays up for
                    // about 5 seconds.
                    visibility = VISIBLE
                    postDelayed(hideRunnable, DEBOUNCE_TIME)
                }
                .start()
        }
    }

    fun setText(text: String?) {
        textView.text = text
    }

    companion object {
        private const val DURATION = 250L
        private const val DEBOUNCE_TIME = 5000L
    }
}
