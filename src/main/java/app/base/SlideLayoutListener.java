/*
 * Slides a modal in once its container has been laid out. translationY is animated from the
 * container's height down to 0 over 250 ms. Tracking is paused, the modal's onShown is called, and
 * the frames and the end go to SlideUpdateListener and SlideEndListener.
 */
package app.base;

import android.animation.ValueAnimator;
import android.view.View;

import com.gardafen.members.sdk.SdkTracker;

import app.ui.LifecycleListener;

class SlideLayoutListener implements View.OnLayoutChangeListener {
    final ScreenStackController navController;
    final BaseScreen modalScreen;
    final LifecycleListener listener;

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Waiting for layout gives a real height: a 1200 px container starts 1200 px below its
        // place and slides up to 0.
        ValueAnimator animator = ValueAnimator.ofFloat(navController.modalContainer.getHeight(), 0.f);
        animator.setDuration(250);
        animator.addUpdateListener(new SlideUpdateListener(SlideLayoutListener.this));

        SdkTracker.trackingEnabled = false;
        modalScreen.onShown();
        animator.start();
        animator.addListener(new SlideEndListener(SlideLayoutListener.this));
        // Removes itself so later layouts of the container do not start the slide again.
        navController.modalContainer.removeOnLayoutChangeListener(SlideLayoutListener.this);
    }

    SlideLayoutListener(ScreenStackController navController, BaseScreen modalScreen, LifecycleListener listener) {
        this.navController = navController;
        this.modalScreen = modalScreen;
        this.listener = listener;
    }
}
