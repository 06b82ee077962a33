package app.base

import android.view.View
import android.view.accessibility.AccessibilityEvent
import app.ui.SdkUtils
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.MessageInputView

/**
 * A base class for chat interface screens.
 *
 * This class provides core functionalities for displaying a chat prompt (input view) and
 * handling message submissions.
 */
open class ChatPromptFragment : BaseScreen() {

    /**
     * The view used for message input from the user.
     */
    protected lateinit var chatPrompt: MessageInputView

    /**
     * The [FormField] utilzed for this screen.
     */
    val promptField: FormField? = null

    /**
     * Flag for chat speech bubble.
     */
    var bubbleType: String = "chatBubble"

    /**
     * Binds and initializes the screen with the provided data.
     *
     * @param screen The `Screen` data for this view.
     */
    override fun bindScreen(screen: Screen) {
        // The base screen must bind first, because setupPrompt reads screen and adds to container.
        super.bindScreen(screen)

        // setupPrompt returns Unit, so returning its result is the same as calling it.
        return setupPrompt()
    }

    /**
     * Sets up the standard chat input view (prompt view).
     *
     * This method retrieves the prompt hint and creates a [MessageInputView].
     */
    protected open fun setupPrompt() {
        // A missing hint falls back to a localized default, so the prompt always has a hint.
        val promptHint = SdkUtils.getScreenDataValue(screenData, "chat_prompt_hint")
            ?.toString() ?: SdkTracker.appTheme.localize("Type something")

        // The view is added to the container before callbacks are set; calling setupPrompt twice
        // would add a second input view.
        chatPrompt = MessageInputView(activity, promptHint, this).also {
            container.addView(it)

            // Prompt callbacks
            it.setOnSubmitListener { text -> onPromptSubmitted(text) }
        }
    }

    /**
     * Callback method invoked upon user prompt submission.
     *
     * @param text The submitted text/message.
     */
    protected open fun onPromptSubmitted(text: String?) {
        // Order matters: the keyboard is hidden first, subclasses handle the text, the screen is
        // refreshed, and only then is focus restored to the rebuilt prompt.
        SdkUtils.hideKeyboard(activity)

        onSubmit(text)

        // A layout pass only: drawing the screen again from its model would drop the messages
        // added since it was shown.
        relayout()

        focusViewDelayed(chatPrompt.editText)
    }

    /**
     * Handles the submitted text. Override for custom submission logic.
     *
     * @param text The submitted text.
     */
    protected open fun onSubmit(text: String?) { }

    /**
     * Sends an accessibility focus event to a view after a short delay, unless it already has
     * accessibility focus.
     *
     * @param view The view to focus.
     */
    protected fun focusViewDelayed(view: View) {
        // The 300 ms delay lets the refresh settle before accessibility focus is announced;
        // nothing is sent if the view already has focus.
        screenView.postDelayed({
            if (!view.isAccessibilityFocused) {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            }
        }, 300L)
    }

    /**
     * Tells the member that nothing can be sent while the device is offline.
     */
    open fun showNoConnectionError() {
        showError(SdkTracker.appTheme.localize("No internet connection"))
    }

    /**
     * Scrolls the chat scrollable container to its bottom.
     */
    open fun scrollToBottom() {
        // Posting defers the scroll until after pending layout, so newly added messages are
        // included.
        activity.mainLayoutContainer.post {
            scrollView.fullScroll(View.FOCUS_DOWN)
        }
    }
}
