/*
 * A 200 ms ValueAnimator; startAnimation clears SdkTracker.trackingEnabled, starts the animation,
 * and sets the flag back when the animation ends.
 */
package app.animation

import android.animation.Animator
import android.animation.ValueAnimator
import com.gardafen.members.sdk.SdkTracker

class PanelAnimator : ValueAnimator() {

    init {
        duration = 200L
    }

    fun startAnimation() {
        // The flag is cleared before start(). The listener added next sets it back in
        // onAnimationEnd; its other callbacks do nothing.
        SdkTracker.trackingEnabled = false
        addListener(FlagResetListener())
        start()
    }

    // Turns the flag back on once the animation has ended.
    class FlagResetListener : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
        }

        override fun onAnimationEnd(animator: Animator) {
            SdkTracker.trackingEnabled = true
        }

        override fun onAnimationCancel(animator: Animator) {
        }

        override fun onAnimationRepeat(animator: Animator) {
        }

    }

    companion object
}
