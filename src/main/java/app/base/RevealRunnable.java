/*
 * Runs on a later handler turn after TransitionLayoutListener has hidden the animated view. It
 * shows the view again and sets up the incoming and outgoing transition views between the two
 * screens. It then hides the previous screen from accessibility and the new screen's content from
 * view, calls onHidden and onShown, and starts a linear animator. AlphaUpdateListener drives each
 * frame of that animator and FadeEndListener finishes the push when it ends.
 */
package app.base;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

class RevealRunnable implements Runnable {
    final TransitionLayoutListener transitionListener;
    final BaseScreen previousScreen;

    @Override
    public void run() {
        transitionListener.animatedView.setAlpha(1);

        // Store the previous screen's view
        transitionListener.navController.incomingViews = previousScreen.getTransitionViews();
        // The outgoing views were set from the top of the stack by TransitionLayoutListener, and
        // the incoming views come from the previous screen. Both are in place before the steps are
        // computed and the views are prepared.
        transitionListener.navController.computeTransitionSteps();
        transitionListener.navController.prepareIncomingViews(true);
        transitionListener.navController.prepareOutgoingViews(true);

        transitionListener.navController.mergeTransitionViews(
                previousScreen, transitionListener.newScreen
        );

        transitionListener.newScreen.getScrollView().updateImpressions();
        previousScreen.getScrollView().updateImpressions();
        // NO_HIDE_DESCENDANTS hides the previous screen and all its children from accessibility
        // services while it is being covered.
        previousScreen.getScrollView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        View container = transitionListener.newScreen.getScrollView().getChildAt(0);
        // The new screen's content is optional; when present it stays invisible while the reveal
        // animates, until updatePushFrame shows it again.
        if (container != null) {
            container.setVisibility(View.INVISIBLE);
        }

        // The 0 to 100 range makes the controller's progress a percentage; with a linear
        // interpolator and a 300 ms duration, progress is 50 at 150 ms.
        ValueAnimator animator = ValueAnimator.ofFloat(0.f, 100.f);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(transitionListener.navController.animationDuration);
        animator.addUpdateListener(
                new AlphaUpdateListener(this)
        );

        previousScreen.onHidden();

        transitionListener.newScreen.onShown();

        animator.start();
        animator.addListener(
                new FadeEndListener(this)
        );
    }

    RevealRunnable(TransitionLayoutListener transitionListener, BaseScreen previousScreen) {
        this.transitionListener = transitionListener;
        this.previousScreen = previousScreen;
    }
}
