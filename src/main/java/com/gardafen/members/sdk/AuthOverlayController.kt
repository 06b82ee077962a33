/*
 * Shows and hides a full-screen login overlay above the main activity's content. showOverlay puts
 * a new LoginScreen into the overlay through its own screen stack and makes the overlay visible.
 * It also cuts the main container off from accessibility and focus. hideOverlay fades the overlay
 * out; when the fade ends, onOverlayHidden restores the container and then runs the pending auth
 * action or resumes the top screen. hideIfAuthNotRequired drops the overlay at once, without a
 * fade. The overlay's visibility is the shared state: isOverlayVisible reads it and
 * setOverlayVisible writes it.
 */
package com.gardafen.members.sdk

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import app.base.ScreenStackController
import app.activity.ActivityType
import app.screens.LoginScreen
import app.ui.DeepLinkHandler
import app.ui.SdkUtils
import com.gardafen.members.sdk.utils.ContentRelativeLayout

class AuthOverlayController(private val mainActivity: MainActivity) {

    private val overlayLayout: ContentRelativeLayout = mainActivity.findViewById(R.id.gardafen_auth_overlay)
    private var authFragment: LoginScreen? = null
    private val fadeDurationMs: Long = 500
    private var fadeAnimator: ValueAnimator? = null

    init {
        // Calling setOnClickListener, even with null, makes the layout clickable, so it consumes
        // touches instead of letting them reach the content underneath.
        overlayLayout.setOnClickListener(null)
    }

    fun showOverlay(setValuesForAuthOnly: Boolean) {
        // Repeated calls while the overlay is shown return here, so no second LoginScreen gets
        // stacked.
        if (isOverlayVisible) {
            return
        }

        if (mainActivity.isNavTitleShown) {
            val navTitleView = mainActivity.titleView
            // The title is reset only when it shows one of the two default texts; a custom title
            // is left alone.
            if (navTitleView.text == mainActivity.defaultNavTitle() || navTitleView.text == mainActivity.fallbackNavTitle()) {
                mainActivity.resetNavTitle(true)
            }
        }
        mainActivity.dismissDialog()

        SdkUtils.hideKeyboard(mainActivity)

        val fragment = LoginScreen()
        authFragment = fragment

        // Stack controller for this overlay
        val stackController = ScreenStackController(mainActivity, overlayLayout)
        stackController.enabled = true
        stackController.addScreenView(fragment)

        stackController.setNavBarColorWithLabel(Color.TRANSPARENT, null)
        stackController.navBarIcon.visibility = View.GONE

        setOverlayVisible(true)

        val screen = SdkTracker.screenManager.findScreen(mainActivity.getLoginScreenName())
        authFragment?.bindScreen(screen)
        authFragment?.onActivityEvent(ActivityType.AUTH_PROMPT, null)

        // We are showing the auth dialog - hide main content views from accessibility
        // and prevent focus from entering.
        mainActivity.mainLayoutContainer.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS

        mainActivity.mainLayoutContainer.descendantFocusability =
            ViewGroup.FOCUS_BLOCK_DESCENDANTS

        mainActivity.refreshSystemBars()

        // Auth is requested right away only when the caller asks for it and a prompt is pending;
        // otherwise the LoginScreen waits.
        if (setValuesForAuthOnly && mainActivity.authPromptState.isPending()) {
            authFragment?.requestAuth()
        }
    }

    fun hideOverlay() {
        // Tracking stays off during the fade; onOverlayHidden turns it back on after the animation
        // ends.
        SdkTracker.trackingEnabled = false
        mainActivity.authPromptState.clear()

        // Create fade-out animator
        val fadeOut = ValueAnimator.ofFloat(1f, 0f)

        fadeOut.duration = fadeDurationMs

        fadeOut.addUpdateListener { valueAnimator ->
            overlayLayout.alpha = valueAnimator.animatedValue as Float
        }

        // After finishing the animation, hide overlay
        fadeOut.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            // Android also calls onAnimationEnd after a cancel, so this cleanup runs even if the
            // fade is cut short.
            override fun onAnimationEnd(animation: Animator) {
                onOverlayHidden()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })

        fadeOut.start()

        fadeAnimator = fadeOut
    }

    /**
     * This reads the layout's visibility, not a stored flag. The layout stays VISIBLE throughout
     * hideOverlay's fade, so a showOverlay call during the fade returns without doing anything.
     */
    val isOverlayVisible: Boolean
        get() = overlayLayout.visibility == View.VISIBLE

    fun resumeAuthFragment() {
        authFragment?.onResume()
    }

    fun pauseAuthFragment() {
        authFragment?.onPause()
    }

    fun hideIfAuthNotRequired() {
        val user = SdkTracker.screenManager.getUser()

        // A null user fails the == true check, so the overlay is kept. It is dropped only for a
        // non-stub build with biometrics on and no auth request, active form or auth in progress.
        if (!SdkUtils.isStubBuild() && user?.hasBiometricsEnabled() == true &&
            !mainActivity.authRequested &&
            !SdkTracker.isFormActive &&
            !mainActivity.authInProgress
        ) {
            // Unlike hideOverlay, this path has no fade and does not touch tracking, system bars,
            // deep links or the pending action.
            overlayLayout.removeAllViews()

            setOverlayVisible(false)

            mainActivity.mainLayoutContainer.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_AUTO

            mainActivity.mainLayoutContainer.descendantFocusability =
                ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
    }

    private fun onOverlayHidden() {
        SdkTracker.trackingEnabled = true

        setOverlayVisible(false)

        overlayLayout.removeAllViews()

        // Re-enable accessibility for the main container.
        mainActivity.mainLayoutContainer.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_AUTO

        mainActivity.mainLayoutContainer.descendantFocusability =
            ViewGroup.FOCUS_AFTER_DESCENDANTS

        mainActivity.refreshSystemBars()

        DeepLinkHandler.handleDeepLink(mainActivity.deepLinkController, null)

        // Run the action that was waiting for authentication, if any.
        if (mainActivity.pendingAuthAction != null) {
            // The action is cleared after it runs, so it fires only once; while an action is
            // pending, the top screen is not resumed.
            mainActivity.pendingAuthAction?.run()
            mainActivity.pendingAuthAction = null
        } else {
            val mainScreen = mainActivity.navigationController.getTopScreen()
            mainScreen?.onResume()
        }
    }

    /**
     * Alpha is set together with visibility so that showing the overlay after a fade starts fully
     * opaque, not at the 0 the animator left behind.
     */
    private fun setOverlayVisible(isVisible: Boolean) {
        if (isVisible) {
            overlayLayout.visibility = View.VISIBLE
            overlayLayout.alpha = 1f
        } else {
            overlayLayout.visibility = View.GONE
            overlayLayout.alpha = 0f
        }
    }
}
