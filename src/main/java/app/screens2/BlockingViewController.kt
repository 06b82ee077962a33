/*
 * Keeps a blocking screen up while background initialization runs, and moves between a waiting
 * state with a spinner, an error or offline state with a retry button, and a full app restart once
 * initialization reports ready. bindScreen finds the status text, retry button and spinner among
 * the screen's fields, then subscribes to registry status changes and posts each UI update to the
 * activity handler. A retry, from the button or from a connectivity broadcast, resets the UI,
 * marks a retry as pending and starts initialization after a one-second delay. The offline state
 * registers a connectivity receiver, and restartApp unregisters it.
 */
package app.screens2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.base.BaseScreen
import app.res.BoolResources
import app.ui.BackgroundTaskManager
import app.util.DebugLog
import app.ui.SdkUtils
import app.ui.ViewEventStubs
import com.gardafen.members.sdk.SdkConfig
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.api.ApiClient
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.ClickActionListener
import com.gardafen.members.sdk.views.CtaFieldView
import com.gardafen.members.sdk.views.SpinnerFieldView
import com.gardafen.members.sdk.views.TDTextView
import app.activity.ActivityExtra
import app.activity.ActivityType
import java.util.HashMap
import java.util.Locale

/**
 * Screen name matching for this controller goes through VIEW_NAME in the companion.
 */
class BlockingViewController : BaseScreen() {

    /**
     * The view properties stay null when their field is missing or has another view type, and the
     * show and hide helpers then do nothing for them.
     */
    private var spinner: SpinnerFieldView? = null
    private var retryButton: CtaFieldView? = null
    private var statusTextView: TextView? = null
    private var detailTextView: TDTextView? = null
    // Set while a retry is scheduled, so connectivity changes don't trigger another one
    private var retryPending = false

    /**
     * Registered only in showOfflineState. Once the network is back it retries, unless a delayed
     * retry is already queued, so several broadcasts within the one-second delay start
     * initialization only once.
     */
    private var connectivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val connected = SdkUtils.isNetworkConnected(context)
            DebugLog.logInfo(this, "connectivity change event, isNetworkAvailable $connected")
            if (connected && !isRetryPending(this@BlockingViewController)) {
                retryInitialization(this@BlockingViewController)
            }
        }
    }

    override fun onActivityEvent(activityType: ActivityType, args: HashMap<ActivityExtra, Any>?) {
        super.onActivityEvent(activityType, args)
        // The detail view is set only in debug mode, by bindScreen, and it shows the API base URL
        // after every activity event.
        if (SdkTracker.debugMode) {
            detailTextView?.let {
                it.text = ApiClient.baseUrl
            }
        }
    }

    override fun bindScreen(screen: Screen) {
        super.bindScreen(screen)

        val statusField = FormField.getFieldByName(screen.fields, "statusMessage")
        if (statusField != null) {
            val view = statusField.view
            if (view is TextView) {
                statusTextView = view
                // The waiting text is shown as soon as the status view is found, before any status
                // arrives.
                showWaitingMessage()
            }
        }
        
        val retryField = FormField.getFieldByName(screen.fields, "retryButton")
        // The click listener is attached even when the view is not a CtaFieldView. The button
        // starts hidden until the error or offline state shows it.
        retryField?.let { field ->
            val view = field.view
            if (view is CtaFieldView) {
                view.visibility = View.INVISIBLE
                retryButton = view
            }
            field.setOnActionListener(object : ClickActionListener {
                override fun onClick(f: FormField?) {
                    retryInitialization(this@BlockingViewController)
                }
            })
        }
        
        val spinnerField = FormField.getFieldByName(screen.fields, "spinner")
        spinnerField?.let { field ->
            val view = field.view
            spinner = view as? SpinnerFieldView
        }

        // Each status is posted to the activity handler instead of being applied inline. Statuses
        // other than these four are ignored.
        SdkTracker.fieldRegistry.setStatusListener(object : BackgroundTaskManager.StatusListener {
            override fun onStatusChanged(status: BackgroundTaskManager.Status) {
                DebugLog.logInfo(this@BlockingViewController, "status changed: $status")
                when (status) {
                    BackgroundTaskManager.Status.ERROR -> activity.handler.post { showInitError(this@BlockingViewController) }
                    // READY restarts the whole application instead of moving to another screen.
                    BackgroundTaskManager.Status.READY -> activity.handler.post { restartFromBroadcast(this@BlockingViewController) }
                    BackgroundTaskManager.Status.NO_CONNECTION -> activity.handler.post { showOffline(this@BlockingViewController) }
                    BackgroundTaskManager.Status.IN_PROGRESS -> activity.handler.post { showLoading(this@BlockingViewController) }
                    else -> {}
                }
            }
        })

        val logoView = fieldViews["gardafenLogo"]
        // Logo touches are not handled when the DISABLE_LOGO_TOUCH boolean resource is true.
        if (logoView != null && !activity.resources.getBoolean(BoolResources.DISABLE_LOGO_TOUCH)) {
            logoView.setOnTouchListener { v, event -> onLogoTouch(this@BlockingViewController, v, event) }
        }
        
        if (SdkTracker.debugMode) {
            ViewEventStubs.onUnbindView(this, 0)
            ViewEventStubs.onRecycleView(this, 1)
            ViewEventStubs.onBindView(this, 2)
            // The debug detail view is the container's first child, and it is kept only if it is a
            // TDTextView.
            val root = container
            val child = root.getChildAt(0)
            detailTextView = child as? TDTextView
        }
    }

    private fun restartInitialization() {
        showSpinner()
        hideRetryButton()
        showWaitingMessage()
        // Set before the delayed post, so connectivity broadcasts during the delay see a pending
        // retry and do not queue another one.
        retryPending = true
        activity.handler.postDelayed({ onRetryDelayElapsed(this@BlockingViewController) }, 1000)
    }

    private fun showErrorState() {
        hideSpinner()
        showRetryButton()
        statusTextView?.let {
            it.text = SdkTracker.appTheme.localize("There has been an error initializing application. Please make sure this device is connected to the internet and try again.")
        }
    }

    private fun showLoadingState() {
        showWaitingMessage()
        hideRetryButton()
        showSpinner()
    }

    private fun showOfflineState() {
        hideSpinner()
        showRetryButton()
        statusTextView?.let {
            it.text = SdkTracker.appTheme.localize("The Internet connection appears to be offline. Please make sure this device is connected to the internet and try again.")
        }
        // Stays registered until restartApp unregisters it.
        activity.registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    private fun restartApp() {
        // unregisterReceiver throws when the receiver was never registered, for example when READY
        // arrives without an offline state first, so the exception is swallowed.
        try {
            activity.unregisterReceiver(connectivityReceiver)
        } catch (e: Exception) {
            // ignore
        }
        
        // The first configured locale is lower-cased with English rules, so the result does not
        // depend on the device's own case rules. For example, en_US becomes en_us.
        val locale = activity.resources.configuration.locales.get(0).toString().lowercase(Locale.ENGLISH)
        val config = SdkConfig.getInstance()
        // The config is updated before restartApplication is called.
        config.initialized = true
        config.locale = locale
        config.lastUpdated = System.currentTimeMillis()
        
        activity.restartApplication()
    }

    private fun showRetryButton() {
        retryButton?.let {
            it.visibility = View.VISIBLE
            it.setText(SdkTracker.appTheme.localize("Try Again"))
        }
    }

    private fun hideRetryButton() {
        retryButton?.visibility = View.INVISIBLE
    }

    private fun hideSpinner() {
        spinner?.visibility = View.INVISIBLE
    }

    private fun showWaitingMessage() {
        statusTextView?.text = SdkTracker.appTheme.localize("Please wait while the application is initializing...")
    }

    private fun showSpinner() {
        spinner?.visibility = View.VISIBLE
    }

    companion object {
        @JvmField
        var VIEW_NAME = "BlockingViewController"
        
        private fun isRetryPending(vc: BlockingViewController): Boolean = vc.retryPending
        private fun retryInitialization(vc: BlockingViewController) = vc.restartInitialization()
        private fun showInitError(vc: BlockingViewController) = vc.showErrorState()
        private fun showLoading(vc: BlockingViewController) = vc.showLoadingState()
        private fun showOffline(vc: BlockingViewController) = vc.showOfflineState()
        private fun restartFromBroadcast(vc: BlockingViewController) = vc.restartApp()
        /**
         * Clears the flag before initialization starts, so a later connectivity change can trigger
         * a fresh retry.
         */
        private fun onRetryDelayElapsed(vc: BlockingViewController) { vc.retryPending = false; vc.activity.startInitialization() }
        
        // Forwards the touch and always consumes it
        private fun onLogoTouch(vc: BlockingViewController, view: View, event: MotionEvent): Boolean {
            vc.onLogoTouch(event)
            return true
        }
    }
}
