/*
 * Runs a screen navigation action. It gathers request parameters to forward, checks validation
 * when the action asks for it, and loads the target screen by identifier. The geolocation handler
 * may then push the screen, an open modal may be dismissed, or the screen is pushed on the
 * navigator. The activity, navigator, presenter and API are read from the VcDataProvider on each
 * access, so execute always sees the provider's current values.
 */
package navigation

import app.base.BaseScreen
import app.base.ScreenStackController
import app.screen.GeolocationActionHandler
import app.screen.ScreenRequestBuilder
import app.screen.VcDataProvider
import app.util.DebugLog
import app.ui.JsonConverter
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.api.ApiResponse
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Screen

class ScreenAction(
    private val action: Action,
    private val vcDataProvider: VcDataProvider,
    private val urlRequestBuilder: ScreenRequestBuilder,
    private val preNavigationHandler: GeolocationActionHandler,
) : ActionHandler {

    /**
     * Returns null unless the pre-navigation list contains the forward flag and the action data
     * holds a url_request_data entry. A conversion error is logged and also yields null.
     */
    private fun getForwardedParams(action: Action): HashMap<String, Any>? {

        if (!action.preNavigation.contains("TDActionNavForwardUrlRequestParams")) {
            return null
        }

        val data = action.data ?: return null
        if (!data.has("url_request_data")) {
            return null
        }

        try {
            return JsonConverter.toMap(data.optJSONObject("url_request_data"))
        } catch (e: Exception) {
            DebugLog.logError(
                this@ScreenAction,
                "getForwardedParams error: ${e.message}"
            )
        }

        return null
    }

    override fun execute() {

        val params = getForwardedParams(action)

        // Validation runs only when the action needs it, and a failed check ends the action before
        // any modal preparation or navigation.
        if (action.needsValidation && !screens.validate()) {
            return
        }

        mainActivity.prepareForModal()

        // A new request is built from the request builder on every execution.
        val screen = Screen.loadScreenByIdentifier(
            sdkContext,
            action.value,
            urlRequestBuilder.buildRequest(),
            api,
            action.data
        )
        if (screen != null) {
            DebugLog.logInfo(
                this@ScreenAction,
                " found screen for identifier: ${action.value}" +
                        ", name: " + screen.screenData.name +
                        ", progress: " + screen.screenData.progress +
                        ", controller: " + screen.screenData.osController
            )

            // A handled pre-navigation takes precedence: it pushes the screen itself once done
            // (a location fetched) and no modal is dismissed.
            if (preNavigationHandler.handlePreNavigation(action, screen, Runnable { navigator.pushScreen(screen, true, null, params) })) {
                DebugLog.logInfo(
                    this@ScreenAction,
                    " screen action pre-navigation handled: " + action.preNavigation
                )
            } else if (screen.screenData.progress == 0 && mainActivity.navigationController.hasModal()) {
                mainActivity.navigationController.dismissModal()
            } else {
                // Forwarded params may be null here when nothing qualified for forwarding.
                navigator.pushScreen(screen, true,  null, params)
            }
        } else {
            DebugLog.logError(
                this@ScreenAction,
                " ERROR: no screen found for identifier: ${action.value}"
            )
        }
    }

    private val sdkContext: MainActivity2
        get() = vcDataProvider.sdkContext

    private val mainActivity: MainActivity
        get() = vcDataProvider.activity

    private val navigator: ScreenStackController
        get() = vcDataProvider.navigator

    private val screens: BaseScreen
        get() = vcDataProvider.presenter

    private val api: ApiResponse
        get() = vcDataProvider.apiService
}
