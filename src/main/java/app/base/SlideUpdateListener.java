/*
 * Moves the modal container to each animated offset and sets the scrim alpha to the animated
 * fraction, so the scrim fades from 0 to 1 as the container rises.
 */
package app.base;

import android.animation.ValueAnimator;

class SlideUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final SlideLayoutListener slideLayoutListener;

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        float newY = (Float) animator.getAnimatedValue();
        slideLayoutListener.navController.modalContainer.setTranslationY(newY);
        slideLayoutListener.navController.modalScrim.setAlpha(animator.getAnimatedFraction());
    }

    SlideUpdateListener(SlideLayoutListener slideLayoutListener) {
        this.slideLayoutListener = slideLayoutListener;
    }
}
