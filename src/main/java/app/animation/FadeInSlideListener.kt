/*
 * Each animation frame slides the owner's container from distance down to rest and fades the
 * container and the shade in.
 */
package app.animation

import android.animation.ValueAnimator

class FadeInSlideListener(
    private val owner: DialogTransitions,
    private val distance: Float,
) : ValueAnimator.AnimatorUpdateListener
{
    override fun onAnimationUpdate(animator: ValueAnimator) {
        val value = animator.animatedValue as Float
        val fraction = animator.animatedFraction

        // The offset follows the interpolated value: value 0 gives distance, value 1 gives 0.
        // Alpha follows the linear fraction.
        owner.container.translationY = distance * (1.0f - value)
        owner.container.alpha = fraction
        owner.shade.alpha = fraction
    }
}
