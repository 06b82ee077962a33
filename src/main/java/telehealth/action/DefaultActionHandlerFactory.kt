/*
 * Picks an action handler by the action's type string and gives it the dependencies it needs.
 */
package telehealth.action

import navigation.ActionHandler
import navigation.CloseModalScreenAction
import navigation.ScreenAction
import app.screen.GeolocationActionHandler
import app.screen.ScreenRequestBuilder
import app.screen.VcDataProvider
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.FormField

class DefaultActionHandlerFactory(
    private val vcDataProvider: VcDataProvider,
    private val urlRequestBuilder: ScreenRequestBuilder,
    private val preNavigationHandler: GeolocationActionHandler
) : ActionHandlerFactory {

    /**
     * Only "screen" and "close_modal_screen" get a handler; any other type yields null. A new
     * handler is built on each call, with a screen action getting all three dependencies.
     */
    override fun createHandler(action: Action, formField: FormField?): ActionHandler? = when (action.type) {
        "screen" -> ScreenAction(action, vcDataProvider, urlRequestBuilder, preNavigationHandler)
        "close_modal_screen" -> CloseModalScreenAction(vcDataProvider)
        else -> null
    }
}
