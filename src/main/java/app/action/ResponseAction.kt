/*
 * Sends an API response to the presenter screen. The first error, if there is one, goes to
 * onApiFailure. The whole response then goes to the shared BaseScreen handler.
 */
package app.action

import app.base.BaseScreen
import app.screen.VcDataProvider
import com.gardafen.members.sdk.api.ApiCallback
import com.gardafen.members.sdk.api.ApiResponse

class ResponseAction(
    private val response: ApiResponse,
    private val vcDataProvider: VcDataProvider,
) : Action {

    /**
     * This is set once, when the action is built. Only errors[0] is passed to onApiFailure.
     */
    private val firstItem: ApiCallback? = if (response.hasErrors()) response.errors[0] else null

    override fun execute(): Boolean {
        firstItem?.let { mainScreen.onApiFailure(it) }
        BaseScreen.handleResponse(response)
        return true
    }

    private val mainScreen: BaseScreen
        get() = vcDataProvider.presenter
}
