/*
 * Slides a warning strip in and out by animating translationY between minus its own height (out of
 * place) and zero (in place). show() and hide() each start a linear ValueAnimator through
 * startAnimation, and either one may interrupt the other. When that happens, the running animator
 * is cancelled and a listener chained to its end starts the reverse run. That run begins from the
 * current offset and takes a proportionally shorter time. The flags showing, hiding and hidden,
 * together with the single animator field, carry this state between the calls and the end
 * callbacks.
 */
package com.gardafen.videocallui.internal

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatTextView
import app.math.MathUtils
import kotlin.jvm.internal.Ref
import app.display.DensityUtils.intDpToPx

internal class BandwidthWarningLabel(context: Context, attrs: AttributeSet?) :
    AppCompatTextView(context, attrs) {

    /**
     * True from show() until its animation ends, whether cancelled or not; hide() reads it to
     * decide whether it must interrupt a running show.
     */
    private var showing = false
    private var hiding = false
    /**
     * Set only when a show finishes without being cancelled, and cleared by hide(); while it is
     * true, show() does nothing.
     */
    private var hidden = false
    /**
     * The animation currently running, or null once it has ended.
     */
    private var animator: ValueAnimator? = null

    init {
        setTextColor(Color.BLACK)
        gravity = Gravity.CENTER
        val px3 = intDpToPx(3)
        setPadding(px3, px3, px3, px3)
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        setBackgroundColor(-5025)
        if (isInEditMode) {
            text = "Warning: low bandwidth"
        }
    }

    /**
     * Animates from→to over DURATION scaled by relativeDuration, so 0.5 gives 125 ms. Cancelling a
     * ValueAnimator calls onAnimationCancel on every listener before any onAnimationEnd, so the
     * flag set by the second listener is already true when the first listener passes it to onEnd.
     */
    private fun startAnimation(from: Float, to: Float, relativeDuration: Float, onEnd: (Boolean) -> Unit) {
        val cancelled = Ref.BooleanRef()
        animator = ValueAnimator.ofFloat(from, to).apply {
            duration = MathUtils.roundToLong(DURATION * relativeDuration)
            interpolator = LinearInterpolator()
            addUpdateListener { updateTranslation(it) }
            start()
        }.apply {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    animator = null
                    onEnd(cancelled.element)
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationStart(animation: Animator) {}
            })

            // Remembers a cancellation so the end callback can report it
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {
                    cancelled.element = true
                }

                override fun onAnimationEnd(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}

                override fun onAnimationStart(animation: Animator) {}
            })
        }
    }

    private fun updateTranslation(animator: ValueAnimator) {
        val value = animator.animatedValue as Float
        // Maps the animated value onto an offset: 0 places the label one full height above its
        // layout position, and height places it exactly in place.
        translationY = value - height
    }

    fun hide() {
        if (visibility != INVISIBLE && !hiding) {
            hiding = true
            hidden = false
            // Animated values run from height (fully shown) down to 0 (fully hidden);
            // relativeHeight is the start value and relativeDuration is the fraction of the full
            // 250 ms.
            var relativeHeight = height.toFloat()
            var relativeDuration = 1f
            // Interrupting a show starts from where it stopped: with height 40 and translationY
            // -10 the value is 30, so the hide takes 30 / 40 = 0.75 of the duration.
            if (showing) {
                val previousHeight = relativeHeight
                val currentValue = previousHeight + translationY
                relativeHeight = currentValue
                relativeDuration = currentValue / previousHeight
            }
            if (showing) {
                val value = relativeHeight
                // Added after startAnimation's own listeners, so it runs after the cancelled show
                // has reset showing, and only then starts the hide from the captured value.
                animator?.addListener(
                    object : Animator.AnimatorListener {
                        override fun onAnimationEnd(animation: Animator) {
                            hideAnimated(value, relativeDuration)
                        }

                        override fun onAnimationRepeat(animation: Animator) {
                        }

                        override fun onAnimationCancel(animation: Animator) {}

                        override fun onAnimationStart(animation: Animator) {}
                    })
                animator?.cancel()
            } else {
                hideAnimated(relativeHeight, relativeDuration)
            }
        }
    }

    fun show() {
        // A show that is in progress or already completed (hidden set) makes this call do nothing.
        if (!showing && !hidden) {
            showing = true
            val height = height.toFloat()
            // Made visible first because a completed hide leaves the view INVISIBLE.
            visibility = VISIBLE
            var relativeY = 0f
            var relativeDuration = 1f
            if (hiding) {
                // Resuming from a cancelled hide: height 40 and translationY -30 give a start
                // value of 10 and a duration fraction of (40 - 10) / 40 = 0.75, the distance still
                // to cover.
                relativeY = height + translationY
                relativeDuration = (height - relativeY) / height
            }
            if (hiding) {
                animator?.addListener(
                    object : Animator.AnimatorListener {
                        override fun onAnimationEnd(animation: Animator) {
                            showAnimated(relativeY, height, relativeDuration)
                        }

                        override fun onAnimationRepeat(animation: Animator) {
                        }

                        override fun onAnimationCancel(animation: Animator) {}

                        override fun onAnimationStart(animation: Animator) {}
                    })
                animator?.cancel()
            } else {
                // With no hide to interrupt, the slide starts from 0, one full height above the
                // view's position.
                showAnimated(relativeY, height, relativeDuration)
            }
        }
    }

    /**
     * hiding is cleared even on cancel, so a later hide() can run. Only an uncancelled finish
     * makes the view INVISIBLE, so a hide cut off by show() leaves it visible.
     */
    private fun hideAnimated(from: Float, relativeDuration: Float) {
        startAnimation(from, 0f, relativeDuration) { animationCancelled ->
            hiding = false
            if (!animationCancelled) {
                visibility = INVISIBLE
            }
        }
    }

    /**
     * showing is cleared on any end. Only a finish that was not cancelled sets hidden, which
     * blocks further show() calls until hide() runs.
     */
    private fun showAnimated(startY: Float, finishY: Float, relativeDuration: Float) {
        startAnimation(startY, finishY, relativeDuration) { animationCancelled ->
            showing = false
            if (!animationCancelled) {
                hidden = true
            }
        }
    }

    companion object {
        /**
         * Milliseconds for a full-height slide; interrupted slides use a fraction of this.
         */
        private const val DURATION = 250L
    }
}
