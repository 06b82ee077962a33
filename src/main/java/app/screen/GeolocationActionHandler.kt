/*
 * Runs the pre-navigation steps attached to an action before navigation continues.
 * handlePreNavigation reads the action's preNavigation list, and closing a modal takes priority.
 * In that case, once the parent controller has hidden the modal, the target screen is pushed.
 * Otherwise, if location permission is held, it requests location access, stores the last location
 * on the provider's apiHandler and then runs onDone.
 */
package app.screen

import app.base.BaseScreen
import com.gardafen.members.sdk.data.Action
import app.util.DebugLog
import app.ui.LocationHelper
import app.ui.util.withLocation

/**
 * Handles the pre-navigation actions for closing a modal screen and fetching the geolocation.
 */
class GeolocationActionHandler(private val provider: VcDataProvider) {

  private val presenter get() = provider.presenter
  private val activity get() = provider.activity
  private val navigator get() = provider.navigator
  private val apiHandler get() = provider.apiHandler

  /**
   * Handles pre-navigation behaviour for geolocation/modal actions.
   * Returns true if the action was handled (caller should return early).
   */
  fun handlePreNavigation(action: Action, screen: BaseScreen?, onDone: Runnable?): Boolean {
    // A null or empty preNavigation means there is nothing to do, and false tells the caller to
    // continue normally.
    val preNav = action.preNavigation ?: return false
    if (preNav.isEmpty()) return false

    return when {
      // Modal close
      action.preNavigation.contains("TDActionNavCloseModalScreen") &&
        navigator.parentController != null -> {
        // The post-navigation push runs only inside the hide callback, after the modal has been
        // hidden.
        navigator.parentController.hideModalWithCallback(true) {
          onPreNavigationConfirmed(action, screen, onDone)
        }
        true
      }
      // Geolocation only (no modal)
      action.preNavigation.contains("TDActionNavGetGeolocation") &&
        LocationHelper.hasLocationPermission(activity) -> {
        DebugLog.logInfo(this, "Fetching geolocation")
        requestGeolocation(onDone)
        true
      }
      else -> false
    }
  }

  private fun onPreNavigationConfirmed(action: Action, screen: BaseScreen?, onDone: Runnable?) {
    runPostNavigation(action, screen, onDone)
  }

  private fun requestGeolocation(onDone: Runnable?) {
    // The three lambdas are passed in failure, ignore, success order. The ignore path does
    // nothing, so onDone does not run on it.
    activity.permissions.requestAccess(
      presenter, { onGeolocationFailed(onDone) }, { ignoreGeolocation() }, { onGeolocationSuccess(onDone) })
  }

  private fun onGeolocationSuccess(onDone: Runnable?) {
    // A null last location skips the apiHandler update, but onDone still runs.
    activity.permissions.getLastLocation()?.let { location ->
      DebugLog.logInfo(this, "Successfully retrieved geolocation")
      apiHandler.withLocation(location)
    }
    onDone?.run()
  }

  private fun onGeolocationFailed(onDone: Runnable?) {
    DebugLog.logInfo(this, "Failed to get geolocation")
    onDone?.run()
  }

  private fun ignoreGeolocation() {}

  private fun runPostNavigation(action: Action, screen: BaseScreen?, onDone: Runnable?) {
    // Only a postNavigation containing the push action does anything. Within that case, onDone
    // runs when there is no screen to push.
    if (action.postNavigation != null && action.postNavigation.isNotEmpty() &&
      action.postNavigation.contains("TDActionNavPushViewController")) {
      if (screen != null) {
        // When the modal-close step applied, the screen is pushed on the parent controller instead
        // of this navigator.
        if (action.preNavigation.contains("TDActionNavCloseModalScreen") &&
          navigator.parentController != null) {
          navigator.parentController.pushScreenSimple(screen, true)
        } else {
          navigator.pushScreenSimple(screen, true)
        }
      } else {
        onDone?.run()
      }
    }
  }
}
