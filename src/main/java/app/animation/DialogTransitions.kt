/*
 * Swaps one child of the container for another by sliding or cross-fading them with a
 * PanelAnimator, then detaches the old child when the animation ends. For any other transition,
 * the old child is removed at once and no animator is returned. The animator setup is held back
 * until the new view has been laid out, because the slide needs its final width. Both views stay
 * in the container while the animation runs.
 */
package app.animation

import android.animation.Animator
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.core.view.ViewCompat
import app.ui.form.Transition
import com.gardafen.members.sdk.data.DialogModel
import kotlin.math.abs

/**
 * Creates slide / fade transition animators for swapping dialog content.
 */
class DialogTransitions(
    val container: ViewGroup,
    val shade: View
) {

    /** Apply the dialog's configured [DialogModel.duration] to this animator. */
    private fun PanelAnimator.applyTransitionDuration(dialogData: DialogModel) {
        // A non-positive duration keeps the animator's default
        if (dialogData.duration > 0) duration = dialogData.duration
    }

    /**
     * Start a transition animation between [oldLayout] and [newLayout].
     *
     * Returns the [PanelAnimator] driving the transition, or `null` if there
     * is no transition (old layout is removed immediately).
     */
    fun createTransition(
        oldLayout: View,
        newLayout: View,
        dialogData: DialogModel
    ): PanelAnimator? {
        return when (dialogData.transition) {
            Transition.SLIDE -> {
                PanelAnimator().apply {
                    // The setup is wrapped in a lambda so it can run now or after layout. The
                    // startAnimation() call at its end cannot be this lambda, which cannot refer
                    // to itself in its own initializer. It resolves to a function reachable
                    // through the animator receiver.
                    val startAnimation = {
                        applyTransitionDuration(dialogData)
                        setFloatValues(newLayout.width.toFloat(), 0f)
                        interpolator = AccelerateDecelerateInterpolator()
                        addUpdateListener { animator ->
                            val value = animator.animatedValue as Float
                            animator.animatedFraction
                            // With width 400, the value runs from 400 to 0. At 200, the old view
                            // is at -200 and the new one at 200. At the end, the old view is at
                            // -400, off the left edge, and the new one is at 0.
                            oldLayout.translationX = -(newLayout.width - value)
                            newLayout.translationX = value
                        }
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animator: Animator) {}
                            // The old view is detached only here, so it stays in the container
                            // until the animation ends.
                            override fun onAnimationEnd(animator: Animator) {
                                container.removeView(oldLayout)
                            }

                            override fun onAnimationCancel(animator: Animator) {}
                            override fun onAnimationRepeat(animator: Animator) {}
                        })
                        startAnimation()
                    }
                    // A laid-out view with no pending layout request has a final width. Otherwise,
                    // the setup waits for the next layout pass, since the width is 0 before
                    // layout.
                    if (ViewCompat.isLaidOut(newLayout) && !newLayout.isLayoutRequested) {
                        startAnimation()
                    } else {
                        newLayout.addOnLayoutChangeListener(object :
                            View.OnLayoutChangeListener {
                            override fun onLayoutChange(
                                view: View,
                                left: Int,
                                top: Int,
                                right: Int,
                                bottom: Int,
                                oldLeft: Int,
                                oldTop: Int,
                                oldRight: Int,
                                oldBottom: Int
                            ) {
                                // The listener removes itself first so it fires once; later layout
                                // changes do not run the setup again.
                                view.removeOnLayoutChangeListener(this)
                                startAnimation()
                            }
                        })
                    }
                }
            }

            Transition.FADE -> {
                PanelAnimator().apply {
                    val startAnimation = {
                        applyTransitionDuration(dialogData)
                        setFloatValues(-1f, 1f)
                        interpolator = LinearInterpolator()
                        addUpdateListener { animator ->
                            val value = animator.animatedValue as Float
                            animator.animatedFraction
                            // The value runs linearly from -1 to 1. At -0.5 the old view has alpha
                            // 0.5 and the new one 0. At 0 both are 0. At 0.5 the new view has
                            // alpha 0.5. The old view fades out in the first half and the new one
                            // fades in during the second half.
                            oldLayout.alpha = abs(value.coerceAtMost(0f))
                            newLayout.alpha = value.coerceAtLeast(0f)
                        }
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animator: Animator) {}
                            override fun onAnimationEnd(animator: Animator) {
                                container.removeView(oldLayout)
                            }

                            override fun onAnimationCancel(animator: Animator) {}
                            override fun onAnimationRepeat(animator: Animator) {}
                        })
                        startAnimation()
                    }
                    // The fade uses the same layout wait as the slide, so both transitions start
                    // only once the new view is laid out.
                    if (ViewCompat.isLaidOut(newLayout) && !newLayout.isLayoutRequested) {
                        startAnimation()
                    } else {
                        newLayout.addOnLayoutChangeListener(object :
                            View.OnLayoutChangeListener {
                            override fun onLayoutChange(
                                view: View,
                                left: Int,
                                top: Int,
                                right: Int,
                                bottom: Int,
                                oldLeft: Int,
                                oldTop: Int,
                                oldRight: Int,
                                oldBottom: Int
                            ) {
                                view.removeOnLayoutChangeListener(this)
                                startAnimation()
                            }
                        })
                    }
                }
            }

            else -> {
                // No animation runs, so the old view is dropped immediately and callers get null.
                container.removeView(oldLayout)
                null
            }
        }
    }
}
