/*
 * Starts a push transition once the animated view has been laid out. It records hit rects for the
 * top two screens of the stack and takes the top screen's transition views as the outgoing views.
 * If there are any, it detaches itself, hides the animated view and posts a RevealRunnable for the
 * screen below the top. RevealRunnable and its listeners read this object's fields.
 */
package app.base;

import android.view.View;
import android.widget.LinearLayout;

import app.ui.LifecycleListener;

class TransitionLayoutListener implements View.OnLayoutChangeListener {
    final ScreenStackController navController;
    final View animatedView;
    final BaseScreen newScreen;
    final Runnable onComplete;
    final java.util.HashMap params;
    final LifecycleListener listener;

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Capture the hit rects of the top two screens
        navController.screenStack.peek().container.getHitRect(navController.screenStack.peek().hitRect);
        // The stack must hold at least two screens; index size minus 2 is the screen just below
        // the top.
        BaseScreen previousScreen = navController.screenStack.get(navController.screenStack.size() - 2);
        LinearLayout previousLayout = previousScreen.container;
        previousLayout.getHitRect(navController.screenStack.get(navController.screenStack.size() - 2).hitRect);

        navController.outgoingViews = navController.screenStack.peek().getTransitionViews();
        // With no transition views the listener stays attached, so the next layout change of the
        // view tries again.
        if (navController.outgoingViews == null) {
            return;
        }

        animatedView.removeOnLayoutChangeListener(this);
        // The view stays hidden until the posted RevealRunnable sets its alpha back to 1.
        animatedView.setAlpha(0.f);

        // Posting defers the reveal to a later handler turn, after the current layout pass.
        navController.host.getHandler().post(
                new RevealRunnable(
                        this,
                        previousScreen
                )
        );
    }

    TransitionLayoutListener(
            ScreenStackController navController,
            View animatedView,
            BaseScreen newScreen,
            Runnable onComplete,
            java.util.HashMap params,
            LifecycleListener listener
    ) {
        this.navController = navController;
        this.animatedView = animatedView;
        this.newScreen = newScreen;
        this.onComplete = onComplete;
        this.params = params;
        this.listener = listener;
    }
}
