package app.screens2

import android.view.View
import androidx.core.view.doOnLayout
import android.widget.LinearLayout
import app.activity.ActivityExtra
import app.activity.ActivityType
import app.base.ChatPromptFragment
import app.messagecenter.DateHeaders
import app.messagecenter.PaginationListener
import app.messagecenter.ReverseChronologicalList
import app.ui.AttachmentPicker
import app.ui.AttachmentPicker2
import app.ui.ScreenParser
import app.ui.SdkUtils
import app.util.DebugLog
import chat.MessageRoomConfig
import colors.ColorManager
import colors.ColorSet
import colors.DefaultColorManager
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.api.ApiCallback
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.PhotoUpload
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.ChatBubbleView
import com.gardafen.members.sdk.views.chat.ActionMessageView
import com.gardafen.members.sdk.views.chat.ChatActionView
import com.gardafen.members.sdk.views.chat.ChatFieldHost
import com.gardafen.members.sdk.views.chat.ChatFieldView
import chat.ChatAction
import chat.ChatParticipant
import messaging.DecryptManager
import messaging.DecryptingListener
import messaging.PubNubManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * The secure messaging room (MessageRoomViewController): the messages of one room as bubbles,
 * newest at the bottom, and a prompt to write. A message is sent with the screen's action, along
 * with the room ("message_room_id") and the category chosen on the category screen; the answer
 * brings the new messages as fields. While the screen is up, new messages are announced over the
 * websocket (screen_data "websocket_auth"): the server decrypts each one (DecryptManager) and the
 * room loads them with its fetch action.
 */
open class MessageRoomScreen : ChatPromptFragment(), AttachmentPicker.OptionsProvider, AttachmentPicker2.JsonResultCallback {

    companion object {
        private const val MESSAGE_ROOM_ID_KEY = "message_room_id"
        private const val CATEGORY_KEY = "category"
        private const val MESSAGE_KEY = "message"
        private const val FETCH_DATA_ACTION_KEY = "fetch_data_action"
        private const val PAGINATION_DATA_KEY = "pagination_data"

        /**
         * Whether an answer is about a message room: its response data names the room.
         */
        @JvmStatic
        fun isFromMessageRoom(json: JSONObject?): Boolean =
            json?.optJSONObject("response_data")?.has(MESSAGE_ROOM_ID_KEY) == true
    }

    private var room: Int? = null
    private var category: String? = null
    private var roomConfig: MessageRoomConfig? = null
    private var websocketListener: DecryptingListener? = null
    /**
     * Null when the screen data holds no pagination data; every answer's messages then go at the
     * end.
     */
    private var olderMessages: ReverseChronologicalList? = null
    /**
     * These keys of the last page request are taken out of formParams once the page comes, so
     * later requests do not carry them.
     */
    private var olderPageParams: JSONObject? = null

    /**
     * The room of the messages; null until the screen data or an answer names it.
     */
    val roomId: Int?
        get() = room

    /**
     * True once the room has been shown and its websocket started.
     */
    var isInitialized = false

    /**
     * The views of the messages, in the order they were added.
     */
    val messageBubbles: MutableList<View> = mutableListOf()

    /**
     * Holds the screen's own fields.
     */
    lateinit var screenItemsContainer: LinearLayout

    /**
     * Holds the messages that arrive while the room is shown, above the prompt.
     */
    lateinit var bubbleContainer: LinearLayout

    /**
     * The colors of the room's own controls (the nav bar buttons), from the app's palette.
     */
    protected val colorManager: ColorManager by lazy { DefaultColorManager(ColorSet.fromConfig(activity), activity) }

    fun setRoomId(id: Int?) {
        room = id
    }

    /**
     * The category that the member chose for the conversation; sent with the next message.
     */
    fun setCategory(category: String) {
        this.category = category
    }

    /**
     * The values the server needs to find the room when it decrypts or refreshes its messages.
     */
    fun getMessagingRefreshUrlParams(): Map<String, Any> {
        val params = HashMap<String, Any>()
        room?.let { params[MESSAGE_ROOM_ID_KEY] = it }
        category?.let { params[CATEGORY_KEY] = it }
        return params
    }

    override fun bindScreen(screen: Screen) {
        super.bindScreen(screen)
        screenItemsContainer = container
        (SdkUtils.getScreenDataValue(screen, MESSAGE_ROOM_ID_KEY) as? Int)?.let { room = it }
        (SdkUtils.getScreenDataValue(screen, MessageRoomConfig.CONFIGURATION_KEY) as? JSONObject)?.let {
            // The configuration decides whether the prompt and the attachment button show.
            roomConfig = MessageRoomConfig.fromJson(it)
        }

        // New messages go right above the prompt.
        bubbleContainer = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // The index is -1 when the prompt is not in the container; coerceAtLeast(0) then puts the
        // messages at the top.
        container.addView(bubbleContainer, container.indexOfChild(chatPrompt).coerceAtLeast(0))

        messageBubbles.clear()
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            // A view can be both a ChatFieldHost and an ActionMessageView, so the two checks are
            // separate.
            if (child is ChatFieldHost) {
                messageBubbles.add(child)
                configureBubbleAvatar(child)
                revealBubble(child)
            }
            if (child is ActionMessageView) {
                watchActions(child)
            }
        }
        // Without a configuration, the prompt is shown.
        chatPrompt.visibility = if (hasFooterEnabled()) View.VISIBLE else View.GONE
        // This runs after the loop, so the bubbles that are moved have already been set up.
        setUpOlderMessages()
        updateAttachmentButton()
    }

    /**
     * Pages back through the room's older messages when its screen data holds the pagination data
     * ("pagination_data" with the "record_id" to continue from): once the member scrolls near the
     * top, the room's request asks for the page before the shown messages, which are moved above
     * the new ones so that older pages go above them.
     */
    private fun setUpOlderMessages() {
        // Without pagination data, the screen's bubbles stay in container and no older page is
        // ever requested.
        val firstPage = SdkUtils.getScreenDataValue(screenData, PAGINATION_DATA_KEY) as? JSONObject ?: return
        (0 until container.childCount).map { container.getChildAt(it) }
            .filter { it is ChatFieldHost || it is ChatFieldView }
            .forEachIndexed { index, bubble ->
                container.removeView(bubble)
                // The running index keeps the bubbles in their order inside bubbleContainer.
                bubbleContainer.addView(bubble, index)
            }
        DateHeaders.insertDelimiters(this, bubbleContainer)
        val listener = object : PaginationListener<JSONObject> {
            override fun onLoadPage(params: JSONObject) {
                val action = screenData.action ?: return
                // The keys are kept so that handleOlderPage can take them out of formParams again.
                olderPageParams = params
                // The page values ride in the shared formParams, so sendAction sends them along
                // with the room.
                params.keys().forEach { formParams.params[it] = params.get(it) }
                sendAction(action)
            }
        }
        olderMessages = ReverseChronologicalList(scrollView, listener, bubbleContainer, activity).apply {
            // The first page tells the list which record to continue from.
            onPageLoaded(firstPage)
        }
    }

    /**
     * An answer with the pagination data is an older page: its messages go above those shown, in
     * order, and the list continues from its pagination data (or ends without a record_id).
     */
    private fun handleOlderPage(json: JSONObject): Boolean {
        val list = olderMessages ?: return false
        // An answer without pagination data is handled as new messages, even while paging.
        val page = json.optJSONObject("response_data")?.optJSONObject(PAGINATION_DATA_KEY) ?: return false
        olderPageParams?.keys()?.forEach { formParams.params.remove(it) }
        // From the newest of the page back, each at the top, as the date headers shift the places.
        val fields = json.optJSONArray("fields") ?: JSONArray()
        // For a page [A, B, C], C goes to 0, then B, then A, which leaves A, B, C above the
        // messages already shown.
        for (i in fields.length() - 1 downTo 0) {
            val fieldJson = fields.optJSONObject(i) ?: continue
            insertParticipantMessage(ScreenParser.parseField(fieldJson, null, false, screenData, null), 0)
        }
        list.onPageLoaded(page)
        return true
    }

    /**
     * Whether the prompt is shown: the room must allow writing and not hide its input.
     */
    protected open fun hasFooterEnabled(): Boolean {
        // Without a configuration, the prompt is shown.
        val config = roomConfig ?: return true
        return config.isWritingAllowed && !config.isInputHidden
    }

    override fun onActivityEvent(type: ActivityType, extras: HashMap<ActivityExtra, Any>?) {
        super.onActivityEvent(type, extras)
        // Only the first event starts the websocket and scrolls; later events leave both alone.
        if (!isInitialized) {
            isInitialized = true
            startWebsocket()
            scrollToBottom()
        }
    }

    override fun onRemoved() {
        // The listener goes before super, so no message reaches a removed screen.
        stopWebsocket()
        super.onRemoved()
    }

    override fun onShown() {
        super.onShown()
        // startWebsocket returns at once while a listener is set, so no second listener is added.
        startWebsocket()
    }

    override fun onHidden() {
        stopWebsocket()
        super.onHidden()
    }

    /**
     * Sends the typed message to the room.
     */
    override fun onSubmit(text: String?) {
        super.onSubmit(text)
        // super.onSubmit runs even for blank text, but blank text sends nothing.
        if (text.isNullOrBlank()) {
            return
        }
        val action = screenData.action ?: return
        formParams.params[MESSAGE_KEY] = text
        sendAction(action)
        // sendAction has already copied the category into formParams, so clearing it here still
        // sends it once.
        onMessageSent()
    }

    /**
     * A message went out: the category applies to the first message only.
     */
    protected open fun onMessageSent() {
        category = null
        scrollToBottom()
    }

    /**
     * Takes the values of the last message out of the request values.
     */
    protected open fun resetRequest() {
        // The room stays in the request values; only the message and the category go.
        formParams.params.remove(MESSAGE_KEY)
        formParams.params.remove(CATEGORY_KEY)
    }

    /**
     * Runs an action for the room, with the room and the chosen category.
     */
    fun sendAction(action: Action) {
        // Same-named keys are overwritten. A null room or category adds nothing, but an earlier
        // value of that key stays until resetRequest.
        formParams.params.putAll(getMessagingRefreshUrlParams())
        performAction(action, null)
    }

    /**
     * An answer about this room: the room it names, its configuration and the new messages that
     * it brings as fields.
     */
    fun handleRoomResponse(json: JSONObject) {
        // Every room answer, including one from the websocket, takes the last message out of the
        // request values first.
        resetRequest()
        val data = json.optJSONObject("response_data")
        if (data != null) {
            if (data.has(MESSAGE_ROOM_ID_KEY)) {
                // The answer's room replaces the one from the screen data.
                room = data.optInt(MESSAGE_ROOM_ID_KEY)
            }
            data.optJSONObject(MessageRoomConfig.CONFIGURATION_KEY)?.let {
                roomConfig = MessageRoomConfig.fromJson(it)
                // The prompt and the attachment button change only when the answer brings a
                // configuration.
                chatPrompt.visibility = if (hasFooterEnabled()) View.VISIBLE else View.GONE
                updateAttachmentButton()
            }
        }
        // An older page still updates the room and the configuration, but its messages go above,
        // not at the end.
        if (handleOlderPage(json)) {
            return
        }
        val fields: JSONArray = json.optJSONArray("fields") ?: return
        for (i in 0 until fields.length()) {
            val fieldJson = fields.optJSONObject(i) ?: continue
            insertParticipantMessage(ScreenParser.parseField(fieldJson, null, false, screenData, null), -1)
        }
        scrollToBottom()
    }

    /**
     * Runs the fetch action of an answer (response_data "fetch_data_action"), which loads the
     * room's new messages.
     */
    fun handleFetchAction(json: JSONObject) {
        // The action is looked for inside response_data first, then at the top level.
        val actionJson = json.optJSONObject("response_data")?.optJSONObject(FETCH_DATA_ACTION_KEY)
            ?: json.optJSONObject(FETCH_DATA_ACTION_KEY)
            ?: return
        sendAction(ScreenParser.parseStandaloneAction(actionJson))
    }

    /**
     * A message of a participant; added at index, or at the end for -1.
     */
    protected open fun insertParticipantMessage(message: FormField, index: Int) {
        addFieldMessage(message, index)
    }

    /**
     * Adds a message field's view to the messages, at index or at the end for -1, and puts a date
     * header before the first message of each day.
     */
    fun addFieldMessage(message: FormField, index: Int) {
        // Any index below zero or past the end adds at the end; 0 adds at the top.
        val position = if (index < 0 || index > bubbleContainer.childCount) bubbleContainer.childCount else index
        addField(bubbleContainer, position, message)
        val view = message.view ?: return
        // Every added view is kept, bubble or not.
        messageBubbles.add(view)
        if (view is ChatFieldHost) {
            configureBubbleAvatar(view)
            revealBubble(view)
        }
        if (view is ActionMessageView) {
            watchActions(view)
        }
        // Headers are recomputed after each message, since a message can start a new day anywhere
        // in the list.
        DateHeaders.insertDelimiters(this, bubbleContainer)
    }

    /**
     * Shows the attachment button when the room's configuration allows a photo or a file; a picked
     * one opens the photo modal.
     */
    private fun updateAttachmentButton() {
        val options = getOptions()
        // Without a configuration there is no button, and a new picker replaces the old one each
        // time.
        if (roomConfig != null && (options.allowCamera || options.allowGallery || options.allowFiles)) {
            attachmentPicker = AttachmentPicker(activity) { openPhotoModal(it) }
            chatPrompt.showAttachmentButton()
        } else {
            chatPrompt.hideAttachmentButton()
        }
    }

    /**
     * What the attachment picker offers: the room's configuration, flag for flag.
     */
    override fun getOptions(): AttachmentPicker.PickerOptions {
        val config = roomConfig
        // Files are offered only when the configuration lists at least one file type.
        return AttachmentPicker.PickerOptions(config?.isCameraAllowed == true, config?.isPhotoLibraryAllowed == true,
            !config?.allowedFileTypes.isNullOrEmpty(), config?.allowedFileTypes)
    }

    /**
     * Shows the picked photo or file in the "PhotoModal" screen, which uploads it with the room's
     * values; the answer comes back to onResult.
     */
    private fun openPhotoModal(photo: PhotoUpload) {
        val modal = SdkTracker.screenManager.findScreen("PhotoModal") ?: return
        modal.data["photo_data"] = photo
        // The modal gets this screen under "photo_modal_action_data".
        modal.data["photo_modal_action_data"] = this
        val controller = PhotoUploadScreen()
        controller.screenData = modal
        controller.owner = this
        // The upload carries the room and the category, like a typed message.
        controller.formParams.params.putAll(getMessagingRefreshUrlParams())
        navigator.showModal(controller, null)
    }

    /**
     * The answer of an upload: the attachment as the room's new message.
     */
    override fun onResult(json: JSONObject) {
        // An upload's answer also clears the message values from the request.
        handleRoomResponse(json)
    }

    /**
     * A chat bubble stays a bar without its text until it is animated in, which needs its text laid
     * out first.
     */
    private fun revealBubble(bubble: View) {
        if (bubble is ChatBubbleView) {
            // doOnLayout runs at once on a bubble that is already laid out, and otherwise after
            // its next layout.
            bubble.doOnLayout { bubble.animateIn() }
        }
    }

    private fun watchActions(bubble: ActionMessageView) {
        bubble.setActionClick(object : ChatActionView.ChatActionListener {
            override fun onActionClick(action: ChatAction) {
                // A chat action that has no Action is ignored.
                action.action?.let { onActionClicked(it, bubble) }
            }
        })
        // The flagged actions are turned off after the listener is set.
        handleBubbleAction(bubble)
    }

    /**
     * The picture of a message's sender; by default the bubble shows the participant's initials.
     */
    protected open fun configureBubbleAvatar(bubble: ChatFieldHost) {
        bubble.setAvatarImage(bubble.viewField.data["participant"] as? ChatParticipant)
    }

    /**
     * A new bubble with actions: those the server marked are turned off once they were used.
     */
    protected open fun handleBubbleAction(bubble: ActionMessageView) {
        bubble.disableFlaggedActions()
    }

    /**
     * An action of a message was tapped.
     */
    protected open fun onActionClicked(action: Action, messagingBubbleText: ActionMessageView) {
        sendAction(action)
    }

    /**
     * Whether the member may still change a message: only in a room that allows writing.
     */
    protected open fun isBubbleEditable(bubble: ChatFieldHost?): Boolean =
        bubble != null && roomConfig?.isWritingAllowed != false

    /**
     * Forgets the messages and the room, before the room is loaded again.
     */
    fun clearScreen() {
        messageBubbles.clear()
        fieldViews.clear()
        // Until an answer names a room again, sendAction sends no room.
        room = null
        resetRequest()
    }

    /**
     * Listens on the room's websocket: each message is decrypted by the server and the room then
     * loads what is new.
     */
    protected open fun startWebsocket() {
        // One listener at a time; a second start does nothing.
        if (websocketListener != null) {
            return
        }
        // Without settings or a decrypt action there is no websocket, and the room changes only
        // through its own answers.
        val settings = PubNubManager.getPubNubSettings(screenData) ?: return
        val decryptAction = PubNubManager.getDecryptAction(screenData, FETCH_DATA_ACTION_KEY) ?: return
        // Configured before the listener is added.
        PubNubManager.configure(settings)
        val decryptManager = DecryptManager(decryptAction, formParams, MessagingRefreshUrlParamsFunction(this))
        val listener = object : DecryptingListener(decryptManager) {
            override fun onDecryptedMessageReceived(message: JSONObject) {
                // The message is handled as a room answer first, then its fetch action loads the
                // new messages.
                handleRoomResponse(message)
                handleFetchAction(message)
            }

            override fun onDecryptionError(error: ApiCallback) {
                // A message that cannot be decrypted is only logged and is not loaded.
                DebugLog.logError(this@MessageRoomScreen, " websocket message not decrypted: $error")
            }
        }
        websocketListener = listener
        PubNubManager.addListener(listener)
    }

    protected open fun stopWebsocket() {
        websocketListener?.let { PubNubManager.removeListener(it) }
        websocketListener = null
    }
}
