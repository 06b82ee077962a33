/*
 * Keeps the live-agent status and the close-dialog JSON taken from screen or field payloads. It
 * calls the change callback whenever a payload carries both keys. showDialog builds an alert from
 * the stored JSON, so it shows nothing and returns null until a payload with close-dialog data has
 * been handled.
 */
package app.cysarex

import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.ClickActionListener
import org.json.JSONObject

class LiveAgentDialog(
    private val mainActivity: MainActivity,
    private val onLiveAgentStatusChanged: () -> Unit
) {

    companion object {}

    enum class LiveAgentStatus(val str: String) {
        NOT_REQUESTED("not_requested"),
        IS_WAITING("is_waiting"),
        IS_ACTIVE("is_active");

        companion object {
            fun fromValue(str: String): LiveAgentStatus {
                // For example, "is_active" maps to IS_ACTIVE, while any unmatched string maps to
                // NOT_REQUESTED.
                return values().find { it.str == str } ?: NOT_REQUESTED
            }
        }
    }

    var status: LiveAgentStatus = LiveAgentStatus.NOT_REQUESTED
        private set

    private var dialogData: JSONObject? = null

    fun isRequested(): Boolean =
        status != LiveAgentStatus.NOT_REQUESTED

    /**
     * True only when a close dialog was stored and the status is waiting or active.
     */
    fun hasCloseDialog(): Boolean {
        return dialogData != null && isRequested()
    }

    fun showDialog(
        color: String?,
        acceptActionListener: ClickActionListener
    ): Unit? {
        // Returns null when no close dialog is stored; otherwise it shows the alert and returns
        // Unit.
        return dialogData?.let { dialog ->
            val title = dialog.optString("title") ?: ""
            val message = dialog.optString("message") ?: ""
            val buttonCancel = dialog.optString("buttonCancel") ?: ""
            val image = dialog.optString("image")

            // Positional, as Java takes no named arguments: top image, title, subtitle, text,
            // cancel text, buttons, close button, dismiss listener, blocking.
            mainActivity.showAlertScreen(
                image,
                title,
                null,
                message,
                buttonCancel,
                listOf(
                    FormField().apply {
                        this.title = dialog.optString("buttonOk") ?: ""
                        this.color = color
                        this.clickActionListener = acceptActionListener
                    }
                ),
                false,
                null,
                false
            )
        }
    }

    fun handleLiveAgentData(data: JSONObject) {
        // A payload missing either key changes nothing and skips the callback. A closeDialog value
        // that is not a JSON object makes optJSONObject store null.
        if (data.has("closeDialog") && data.has("liveAgentStatus")) {
            val statusStr = data.optString("liveAgentStatus") ?: ""
            status = LiveAgentStatus.fromValue(statusStr)
            dialogData = data.optJSONObject("closeDialog")
            onLiveAgentStatusChanged()
        }
    }

    fun updateFromScreen(screen: Screen) {
        // If screen_data is missing or is not a JSONObject, an empty object is passed. It fails
        // the key check, so the state is left unchanged.
        val screenData = screen.data["screen_data"] as? JSONObject
        handleLiveAgentData(screenData ?: JSONObject())
    }

    fun updateFromFields(hashData: HashMap<String, Any>) {
        val fieldData = hashData["field_data"] as? JSONObject
        handleLiveAgentData(fieldData ?: JSONObject())
    }
}
