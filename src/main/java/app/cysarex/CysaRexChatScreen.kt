/*
 * Runs a message-room chat for a health assistant that can hand the conversation to a live agent.
 * Each bindScreen call builds a LiveAgentDialog, and that dialog's status callback shows or hides
 * the footer prompt and opens or closes the websocket. API responses are checked in a fixed order:
 * a pending action first, then a live-agent hand-off, then a system service message. An action
 * carrying fulfillment data is held while a recommendation log request goes out, and the held
 * action is sent on the next response or failure. bindScreen must run before any member that
 * touches liveAgentHandler.
 */
package app.cysarex

import app.display.DensityUtils
import app.res.ViewIds
import app.screens2.MessageRoomScreen
import app.base.ScreenStackController
import app.ui.FormFieldUtils
import app.ui.ScreenParser
import app.ui.getScreenDataValue
import app.ui.util.ElementFactory
import app.ui.util.localize
import android.graphics.Color
import android.view.View
import android.widget.RelativeLayout
import com.gardafen.members.sdk.api.ApiCallback
import com.gardafen.members.sdk.api.ApiResponse
import com.gardafen.members.sdk.api.FormParams
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.chat.ActionMessageView
import com.gardafen.members.sdk.views.chat.ChatFieldHost
import palette.ColorRole
import org.json.JSONObject
import app.activity.ActivityExtra
import app.activity.ActivityType

class CysaRexChatScreen : MessageRoomScreen() {

    /**
     * Holds at most one deferred action; a second fulfillment click before any response replaces
     * it, and onResponse or onApiFailure sends it and clears it.
     */
    private var pendingAction: Action? = null

    /**
     * Set only in onLiveAgentStatusChanged from liveAgentHandler.isRequested(), so the footer
     * follows the last reported status.
     */
    private var liveAgentEnabled = false
    /**
     * Replaced on every bindScreen; reading it before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var liveAgentHandler: LiveAgentDialog

    private fun loadMessageRoomId(screen: Screen) {
        // optInt gives 0 when the key is missing, while a missing "create_message_params" object
        // passes null to setRoomId.
        setRoomId(screen.getScreenDataValue<JSONObject>("create_message_params")?.optInt("message_room_id"))
    }

    protected override fun hasFooterEnabled(): Boolean = liveAgentEnabled

    override fun onActivityEvent(activityType: ActivityType, extras: HashMap<ActivityExtra, Any>?) {
        super.onActivityEvent(activityType, extras)
        // Re-enables every action on the newest action bubble, then restyles the navigation close
        // button and title.
        finishLastBubble()
        styleViews()
    }

    override fun onRemoved() {
        super.onRemoved()
        // The close-session request reads roomId and screenData, so both must still hold this
        // room's values on removal.
        sendCloseSession()
        stopWebsocket()
    }

    protected override fun onPromptSubmitted(prompt: String?) {
        // The request is reset before the base submits, so a prompt never reuses an earlier
        // request's state.
        resetRequest()
        super.onPromptSubmitted(prompt)
    }

    override fun buildRequestParams(): FormParams =
        super.buildRequestParams().apply { params.put("from_health_assistant", true) }

    protected override fun startWebsocket() {
        // Any websocket start, from the base or from here, is ignored until a live agent has been
        // requested.
        if (liveAgentHandler.isRequested()) {
            super.startWebsocket()
        }
    }

    // actions carrying fulfillment data are logged as a recommendation first
    protected override fun onActionClicked(action: Action, messagingBubbleText: ActionMessageView) {
        val actionData = action.data
        // Actions with null data or without a "fulfillment" key go straight to the base handler.
        if (actionData != null && actionData.has("fulfillment")) {
            // store the action and log the recommendation,
            // the action is sent once the api response is received
            pendingAction = action
            sendLogRecommendation(actionData)
        } else {
            super.onActionClicked(action, messagingBubbleText)
        }
    }

    override fun onApiFailure(callback: ApiCallback?) {
        super.onApiFailure(callback)
        // send the action stored before logging the recommendation
        val updatedAction = pendingAction
        // A failed log request still releases the stored action, so the user's click is not lost.
        if (updatedAction != null) {
            sendAction(updatedAction)
            pendingAction = null
        }
    }

    /**
     * Runs whenever a new screen is loaded
     */
    override fun bindScreen(screen: Screen) {
        // Built before super.bindScreen, so an override reached during base binding, such as
        // startWebsocket, finds it set.
        liveAgentHandler = LiveAgentDialog(
            activity,
            onLiveAgentStatusChanged = ::onLiveAgentStatusChanged
        )
        super.bindScreen(screen)
        // Live-agent status is read from the screen only after the base has bound it.
        liveAgentHandler.updateFromScreen(screen)

        // store the message room id
        loadMessageRoomId(screen)

        // show the attachment button according to the live agent status
        chatPrompt.apply {
            updateLiveAgentStatus()
            setEditTextBackgroundColor(Color.WHITE)
        }
    }

    override fun onResponse(response: ApiResponse?) {
        super.onResponse(response)
        // A null response or one without JSON stops after the base handling.
        val json = response?.responseJson ?: return
        // A hand-off is detected by this substring anywhere in the "params" string; a missing key
        // gives "" and no match.
        val isLiveAgentResponse = json.optString("params").contains("JalriRaOptionRight")
        val type = json.optString("type")
        val updatedAction = pendingAction
        // Only one branch runs. A response that follows a recommendation log therefore only
        // releases the held action, even if it is a live-agent or system message.
        if (updatedAction != null) {
            sendAction(updatedAction)
            pendingAction = null
        } else if (isLiveAgentResponse && !liveAgentHandler.isRequested()) {
            val textUserFound = json.optString("text")
            revealLastBubble()
            // optString gives "" for a missing "text", and "" is still submitted because
            // sendInitialMessage skips only null.
            sendInitialMessage(textUserFound)
        } else if (type == "systemServiceMessage") {
            // The system message is parsed into a field, its field_data is passed to the
            // live-agent handler, and the field is appended as a bubble before scrolling.
            val fieldMessage = ScreenParser.parseField(json, null, false, null, null)
            forwardFieldData(fieldMessage.data)
            addFieldMessage(fieldMessage, -1)
            scrollToBottom()
            if (liveAgentHandler.isRequested()) {
                // With a live agent requested, the bubbles keep only webview, openUrl and call
                // actions. Otherwise the newest bubble loses its flagged actions.
                disableActionButtons()
            } else {
                revealLastBubble()
            }
        }
    }

    override fun onCloseRequested(nextTransition: Runnable?) {
        val screenData = screenData
        // A terminal screen completes at once. Otherwise the live-agent close dialog, when
        // present, must be confirmed before nextTransition runs.
        if (ElementFactory.isTerminalScreen(screenData)) {
            completeScreen()
        } else if (liveAgentHandler.hasCloseDialog()) {
            requestLiveAgent(nextTransition)
        } else {
            super.onCloseRequested(nextTransition)
        }
    }

    override fun onExitRequested(nextSwipe: Runnable?) {
        // Same interception as closing, but without the terminal-screen shortcut.
        if (liveAgentHandler.hasCloseDialog()) {
            requestLiveAgent(nextSwipe)
        } else {
            super.onExitRequested(nextSwipe)
        }
    }

    override fun configureBubbleAvatar(bubble: ChatFieldHost) {
        val imageURL = bubble.viewField.image
        // A bubble's own non-blank image wins; otherwise the base avatar is used.
        if (!imageURL.isNullOrBlank()) {
            bubble.setAvatarImage(imageURL)
        } else {
            super.configureBubbleAvatar(bubble)
        }
    }

    protected override fun insertParticipantMessage(message: FormField, index: Int) {
        super.insertParticipantMessage(message, index)
        // The handler is updated first, so the session-closed check and the attachment button both
        // see the status this message set.
        liveAgentHandler.updateFromFields(message.data)
        handleSessionClosed(FormFieldUtils.getFieldData(message))
        updateLiveAgentStatus()
    }

    /**
     * Fades out the current content and reloads the chat with the given screen.
     */
    fun showScreen(screen: Screen) {
        // update the screen data with the new screen
        screenData = screen

        // screenData changes at once, but the views change only after the fade-out ends. The old
        // views are removed, the websocket is stopped, the screen is cleared and rebound, then
        // restyled and faded in.
        fadeOutScreen {
            // remove all views from the screen
            screenItemsContainer.removeAllViews()
            bubbleContainer.removeAllViews()
            stopWebsocket()
            // once we remove the views and close the websocket, clear the screen
            clearScreen()
            // after clearing the screen, load the new screen
            bindScreen(screen)
            isInitialized = false
            onActivityEvent(ActivityType.OTHER, null)
            fadeInScreen()
        }
    }

    private fun disableActionButtons() {
        // disable actions other than webview, openUrl and call
        val allowedActions = arrayOf("webview", "openUrl", "call")
        // Only ActionMessageView bubbles carry actions to restrict.
        messageBubbles.filterIsInstance<ActionMessageView>().forEach {
            it.disableActionsNotIn(allowedActions)
        }
    }

    /**
     * Fade out the current screen
     * @param nextTransition the Runnable to execute when the fade out ends
     */
    private fun fadeOutScreen(nextTransition: Runnable) {
        screenItemsContainer.apply {
            // Uses the default animation duration; nextTransition runs as the end action.
            animate()
                .alpha(0f)
                .withEndAction(nextTransition)
                .start()
        }
    }

    /**
     * Logs a recommendation
     *
     * Sends an action to the "log_recommendation_url" of the screen data
     * @param actionDatas data in action, to be included in the request
     */
    private fun sendLogRecommendation(actionDatas: JSONObject) {
        // Posted as a "url" action to "log_recommendation_url" with the clicked action's data; its
        // outcome releases pendingAction.
        val action = Action().apply {
            type = "url"
            value = screenData.getScreenDataValue<String>("log_recommendation_url")
            data = actionDatas
        }
        sendAction(action)
    }

    private fun onLiveAgentStatusChanged() {
        // The field must be updated before hasFooterEnabled is read on the next line.
        liveAgentEnabled = liveAgentHandler.isRequested()
        chatPrompt.visibility = if (hasFooterEnabled()) View.VISIBLE else View.GONE
        if (liveAgentHandler.isRequested()) {
            startWebsocket()
        } else {
            stopWebsocket()
        }
    }

    /**
     * Hides the message input and limits the bubble actions once the chat session is closed
     */
    private fun handleSessionClosed(fieldData: JSONObject?) {
        // optBoolean is false when the key is missing. After restricting all bubbles, the newest
        // action bubble gets every action back.
        if (fieldData != null && fieldData.optBoolean("chatSessionIsClosed")) {
            chatPrompt.visibility = View.GONE
            disableActionButtons()
            (messageBubbles.lastOrNull() as? ActionMessageView)?.enableAllActions()
        }
    }

    /**
     * Closes the chat session via an API call
     */
    private fun sendCloseSession() {
        // Sent as a "url" action to "close_chat_session_url" carrying the current roomId.
        val action = Action().apply {
            type = "url"
            value = screenData.getScreenDataValue<String>("close_chat_session_url")
            data = JSONObject().apply {
                put("message_room_id", roomId)
            }
        }
        sendAction(action)
    }

    private fun sendInitialMessage(message: String?) {
        message ?: return
        // Marks the form params directly before onSubmit, then onMessageSent runs after the
        // submission.
        formParams.params.apply {
            put("from_health_assistant", true)
        }
        onSubmit(message)
        onMessageSent()
    }


    /**
     * Shows the attachment button only while a live agent is active
     */
    private fun updateLiveAgentStatus() {
        // Only IS_ACTIVE shows the attachment button; every other status hides it.
        if (liveAgentHandler.status == LiveAgentDialog.LiveAgentStatus.IS_ACTIVE) {
            chatPrompt.showAttachmentButton()
        } else {
            chatPrompt.hideAttachmentButton()
        }
    }

    private fun styleHeaderText(): ScreenStackController {
        val mainActivity = navigator
        val horizontalMargin = mainActivity.mainActivity.resources.getDimensionPixelSize(ViewIds.HORIZONTAL_MARGIN)
        mainActivity.titleView.apply {
            isAllCaps = false
            ((layoutParams as? RelativeLayout.LayoutParams)?.apply {
                marginStart = horizontalMargin
                marginEnd = horizontalMargin
                topMargin = 0
                // A 12 dp bottom margin converted to pixels for the screen density.
                bottomMargin = DensityUtils.intDpToPx(12)
                addRule(RelativeLayout.CENTER_VERTICAL)
            } ?: layoutParams).let {
                layoutParams = it
            }
        }
        return mainActivity
    }

    private fun styleViews() {
        styleCloseButton()
        styleHeaderText()
    }

    private fun styleCloseButton(): ScreenStackController {
        val stackController = navigator
        stackController.secondaryCloseButton.apply {
            setButtonColor(colorManager.getColorInt(ColorRole.ARROW))
            ((layoutParams as? RelativeLayout.LayoutParams)?.apply {
                // Keeps the close button 2 dp from the trailing edge, vertically centred.
                marginEnd = DensityUtils.intDpToPx(2)
                addRule(RelativeLayout.CENTER_VERTICAL)
            } ?: layoutParams).let {
                layoutParams = it
            }

            // Uses the nav bar's right-button label when configured, else the localized default.
            contentDescription = stackController.navBarConfig?.rightButtonConfig?.accessibilityLabel ?: "Close Health Assistant".localize()
        }
        return stackController
    }

    companion object {}

    private fun requestLiveAgent(nextTransition: Runnable?) {
        val tintColor = screenData.getScreenDataValue<String>("tint_color")
        // On confirmation the alert is dismissed and interaction re-enabled before the interrupted
        // close or exit continues.
        liveAgentHandler.showDialog(tintColor) {
            activity.dismissAlert(true, null)
            activity.setInteractionEnabled(true)
            nextTransition?.run()
        }
    }

    private fun forwardFieldData(rootData: HashMap<String, Any?>) {
        // Only a JSONObject stored under "field_data" is forwarded; a missing key or any other
        // type is ignored.
        val fieldData = rootData["field_data"] as? JSONObject
        if (fieldData != null) {
            liveAgentHandler.handleLiveAgentData(fieldData)
        }
    }

    /**
     * No bubble in this chat can be edited.
     */
    protected override fun isBubbleEditable(bubble: ChatFieldHost?): Boolean = false

    private fun finishLastBubble() {
        (messageBubbles.lastOrNull() as? ActionMessageView)
            ?.enableAllActions()
    }

    private fun fadeInScreen() {
        // Restores full opacity over 300 ms after showScreen rebinds.
        screenItemsContainer.animate()
            .alpha(1f)
            .setDuration(300)
            .start()
    }

    private fun findLastBubble(): ActionMessageView? {
        // The newest message, when it is an action bubble; none before the first message.
        return messageBubbles.lastOrNull() as? ActionMessageView
    }

    private fun revealLastBubble() {
        // Nothing happens when there are no bubbles or the newest one is not an action bubble.
        findLastBubble()?.let { handleBubbleAction(it) }
    }

    protected override fun handleBubbleAction(bubble: ActionMessageView) {
        // Replaces the base handling: the bubble only loses its flagged actions, which is all
        // revealLastBubble does.
        bubble.disableFlaggedActions()
    }
}
