/*
 * Dismisses the current modal through the navigator's parent controller when there is one, and
 * through the main activity's navigation controller otherwise. Both are read from the
 * VcDataProvider on every call.
 */
package navigation

import app.base.ScreenStackController
import app.screen.VcDataProvider
import com.gardafen.members.sdk.MainActivity

class CloseModalScreenAction(private val vcDataProvider: VcDataProvider) : ActionHandler {
    override fun execute() {
        val parentController = navigator.parentController
        if (parentController != null) {
            parentController.dismissModal()
        } else {
            mainActivity.navigationController.dismissModal()
        }
    }

    private val mainActivity: MainActivity
        get() = vcDataProvider.activity

    private val navigator: ScreenStackController
        get() = vcDataProvider.navigator
}
