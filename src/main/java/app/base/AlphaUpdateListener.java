/*
 * Per-frame handler for the push reveal animation. Each animated value becomes the controller's
 * progress, and the controller then redraws the push frame and the background transition between
 * the previous screen and the new screen.
 */
package app.base;

import android.animation.ValueAnimator;

class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final RevealRunnable revealRunnable;

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        // The value runs from 0 to 100, not from 0 to 1, because RevealRunnable builds this
        // animator with ofFloat(0, 100).
        float alpha = (Float) animator.getAnimatedValue();
        revealRunnable.transitionListener.navController.progress = alpha;
        revealRunnable.transitionListener.navController.updatePushFrame();
        revealRunnable.transitionListener.navController.applyBackgroundTransition(
                revealRunnable.previousScreen,
                revealRunnable.transitionListener.newScreen
        );
    }

    AlphaUpdateListener(RevealRunnable revealRunnable) {
        this.revealRunnable = revealRunnable;
    }
}
