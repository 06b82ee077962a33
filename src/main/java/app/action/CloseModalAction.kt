package app.action

import app.screen.VcDataProvider
import app.screens2.MessageRoomScreen
import app.ui.util.findFirstInstanceOf
import com.gardafen.members.sdk.MainActivity
import org.json.JSONObject

class CloseModalAction(
    private val responseJSON: JSONObject,
    private val vcDataProvider: VcDataProvider,
) : Action {

    override fun execute(): Boolean {
        // Works only when a MessageRoomScreen is somewhere in the navigation stack or is the
        // modal; otherwise nothing is handled and false is returned.
        val stack = this.mainActivity.navigationController.screenStack
        val room = stack.findFirstInstanceOf(MessageRoomScreen::class.java)
            ?: this.mainActivity.navigationController.modalScreen as? MessageRoomScreen
        if (room == null) {
            return false
        }
        // The room response is applied before the fetch action, both from the same JSON.
        room.handleRoomResponse(responseJSON)
        room.handleFetchAction(responseJSON)

        // A missing "close_modal" key counts as true, so the modal closes unless the response says
        // false.
        val closeModal = responseJSON.optBoolean("close_modal", true)
        if (closeModal) {
            this.mainActivity.navigationController.dismissModal()
        }
        return closeModal
    }

    private val mainActivity: MainActivity
        get() = vcDataProvider.activity

    companion object
}
