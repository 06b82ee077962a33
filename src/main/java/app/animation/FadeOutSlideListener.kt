/*
 * Each animation frame moves the owner's container from rest toward distance and fades the
 * container and the shade out.
 */
package app.animation

import android.animation.ValueAnimator

class FadeOutSlideListener(
    private val owner: DialogTransitions,
    private val distance: Float,
) : ValueAnimator.AnimatorUpdateListener
{
    override fun onAnimationUpdate(animator: ValueAnimator) {
        val value = animator.animatedValue as Float
        val fraction = animator.animatedFraction

        // The offset follows the interpolated value: value 0 gives 0, value 1 gives distance.
        // Alpha falls linearly with the fraction.
        owner.container.translationY = distance * value
        owner.container.alpha = 1.0f - fraction
        owner.shade.alpha = 1.0f - fraction
    }
}
