/*
 * End handler for the push reveal animation. It finishes the push on the controller with the
 * previous screen, the completion runnable, a true flag and the params held by the layout
 * listener, then calls onStop on the lifecycle listener if one was given.
 */
package app.base;

import android.animation.Animator;

class FadeEndListener implements Animator.AnimatorListener {
    final RevealRunnable revealRunnable;

    @Override
    public void onAnimationStart(Animator animator) { }

    @Override
    public void onAnimationEnd(Animator animator) {
        revealRunnable.transitionListener.navController.completePush(
                revealRunnable.previousScreen,
                revealRunnable.transitionListener.onComplete,
                true,
                revealRunnable.transitionListener.params
        );

        if (revealRunnable.transitionListener.listener != null) {
            revealRunnable.transitionListener.listener.onStop();
        }
    }

    /**
     * In Android a cancelled animator still goes on to onAnimationEnd, so the push is completed
     * even when the reveal is cancelled.
     */
    @Override
    public void onAnimationCancel(Animator animator) { }

    @Override
    public void onAnimationRepeat(Animator animator) { }

    FadeEndListener(RevealRunnable revealRunnable) {
        this.revealRunnable = revealRunnable;
    }
}
