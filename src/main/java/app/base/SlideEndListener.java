/*
 * Finishes a modal slide-in when its animator ends. The fields of the screen at the top of the
 * stack become unfocusable unless the modal is VideoConsultRoom. The modal container leaves its
 * layer type, and the modal receives MODAL_PRESENTED with that top screen. The lifecycle listener
 * is stopped and the tracking that SlideLayoutListener paused is turned back on.
 */
package app.base;

import android.animation.Animator;
import android.view.View;

import com.gardafen.members.sdk.SdkTracker;

import app.activity.ActivityExtra;
import app.activity.ActivityType;
import app.activity.PresentationHelper;

class SlideEndListener implements Animator.AnimatorListener {
    final SlideLayoutListener slideLayoutListener;

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        ScreenStackController navController = slideLayoutListener.navController;
        if (slideLayoutListener.modalScreen.screenData != null) {
            String screen = slideLayoutListener.modalScreen.screenData.name;
            // A modal with no screen data or no name also leaves the top screen's fields
            // focusable.
            if (screen != null && !screen.equals("VideoConsultRoom")) {
                navController.setFieldsFocusable(navController.screenStack.peek().fieldViews, false);
            }
        }
        // LAYER_TYPE_NONE puts the container back to normal drawing now that it no longer moves.
        navController.modalContainer.setLayerType(View.LAYER_TYPE_NONE, null);
        slideLayoutListener.modalScreen.onActivityEvent(
                ActivityType.MODAL_PRESENTED,
                PresentationHelper.build(
                        ActivityExtra.FROM_CONTROLLER,
                        navController.screenStack.peek()
                )
        );
        if (slideLayoutListener.listener != null) {
            slideLayoutListener.listener.onStop();
        }
        SdkTracker.trackingEnabled = true;
        // Modal clicks are turned on only when the voice assistant is enabled, and the nav bar is
        // hidden only in debug mode.
        if (SdkTracker.isVoiceAssistantEnabled()) {
            navController.setModalClickable(true);
        }
        if (SdkTracker.debugMode) {
            navController.getNavBar().setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) { }

    @Override
    public void onAnimationRepeat(Animator animation) { }

    SlideEndListener(SlideLayoutListener slideLayoutListener) {
        this.slideLayoutListener = slideLayoutListener;
    }
}
