/*
 * Runs a chat conversation on a prompt fragment. The user's text is shown as a right-aligned
 * bubble and sent, with the stored context, through the screen's action, while a placeholder
 * bubble waits for the reply. onResponse matches incoming fields to that placeholder by a UUID
 * sent as response_field_id, then either fills it or adds new bubbles, and it tracks live chat
 * state from live_chat_context. When live chat begins, ChatPollingService is started with this
 * screen as its session, and onRemoved clears that session. Text-to-speech is switched from a nav
 * bar button after an engine data check and reads the bubbles in bubbleHistory.
 */
package app.screens2;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.view.OneShotPreDrawListener;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.MainActivity2;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiCallback;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ChatPollingService;
import com.gardafen.members.sdk.views.ChatBubbleView;
import com.gardafen.members.sdk.views.ChoiceListView;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.Padding;
import com.gardafen.members.sdk.views.TDImageButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

import app.base.ChatPromptFragment;
import app.activity.ActivityExtra;
import app.activity.ActivityType;
import app.res.DrawableIds;
import app.res.ViewIds;
import app.util.DebugLog;
import app.ui.ScreenParser;
import app.ui.SdkUtils;

public class ChatScreen extends ChatPromptFragment
{
    /**
     * Set once a scan in onActivityEvent finds a bubble, so the scan keeps running on later events
     * until the container holds one.
     */
    private boolean initialized;
    private TDImageButton ttsButton;
    /**
     * Holds the latest JSONObject "context" found on a bubble or response field. onSubmit sends it
     * back with every message.
     */
    private JSONObject lastContext;
    private Handler handler = new Handler();
    /**
     * Screen data can override both placeholder values in bindScreen. placeholderColor goes to
     * setPlaceholder, and placeholderBackground becomes the pending field's color.
     */
    private String placeholderColor = "0xFFCCCCCC";
    private String placeholderBackground = "0xFFFFFFFF";
    private TextToSpeech textToSpeech;
    /**
     * Holds the status from onInit, and speakText speaks only when it equals SUCCESS. stopTts
     * resets it, which also keeps speakText from reaching the nulled engine.
     */
    private int ttsStatus;
    private boolean ttsEnabled;
    /**
     * A new UUID is made for each placeholder. It is cleared when a reply fills the placeholder or
     * when the placeholder is removed.
     */
    private UUID pendingResponseId;
    /**
     * Set from the last response's live chat flag and cleared by showSystemMessage. Exit and close
     * need confirmation while it is true.
     */
    private boolean liveChatActive;
    private Integer liveChatSequence = null;
    private JSONObject liveChatContext;
    /**
     * The bubbles that speakAllFields reads aloud. It is cleared whenever a response holds a
     * chatBubble field.
     */
    private ArrayList<ChatBubbleView> bubbleHistory = new ArrayList<ChatBubbleView>();
    private String inputText = "";
    /**
     * The placeholder created by createPendingField. Its view is either filled by a matching reply
     * or removed.
     */
    private FormField pendingField;
    boolean ready = false;

    @Override
    public void onActivityEvent(ActivityType previousActivity, HashMap<ActivityExtra, Object> extras)
    {
        // Assign last context and request focus on initial fields
        super.onActivityEvent(previousActivity, extras);

        if (!initialized)
        {
            // Only the first bubble opens the keyboard
            Runnable setInputText = new Runnable()
            {
                public void run()
                {
                    showKeyboard();
                }
            };

            // Each bubble overwrites lastContext, so the last bubble that carries a context wins.
            for (int i = 0; i < container.getChildCount(); i++)
            {
                View field = container.getChildAt(i);

                if (field instanceof ChatBubbleView)
                {
                    ChatBubbleView bubble = (ChatBubbleView) field;
                    Object contextValue = SdkUtils.getFieldDataValue(bubble.getField(), "context");

                    // Save context if it exists
                    if (contextValue instanceof JSONObject)
                        lastContext = (JSONObject) contextValue;

                    bubbleHistory.add(bubble);
                    // animateIn runs once, just before the bubble's first draw, when its layout is
                    // known.
                    OneShotPreDrawListener.add(bubble, bubble::animateIn);
                    bubble.setFocusAction(setInputText);
                    setInputText = null; // For the rest of the fields we don't

                    // Set only inside the bubble branch, so an event on an empty container leaves
                    // the scan for a later event.
                    initialized = true;
                }
            }
        }

        // Focus is requested on every event, not just the first.
        chatPrompt.requestFocusFromTouch();
        chatPrompt.requestFocus();

        navigator.getNavBar().setBackgroundColor(Color.WHITE);
        container.setBackgroundColor(Color.WHITE);
    }

    /**
     * Builds a full-width bar, one scaled divider height tall, pinned to the bottom of a
     * RelativeLayout parent.
     */
    public static View createDivider(MainActivity2 context)
    {
        View divider = new View(context);
        divider.setBackgroundColor(0xFF979797);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getScaledSize(ViewIds.dividerHeight));

        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        divider.setLayoutParams(lp);

        return divider;
    }

    /**
     * Clears the polling session first, so the service has no screen to deliver to once this
     * screen is gone.
     */
    @Override
    public void onRemoved()
    {
        // Call super
        super.onRemoved();

        // Polling stops once no chat is shown
        ChatPollingService.chatSession = null;

        releaseResources();
        navigator.getNavBar().removeView(ttsButton);

        // If we're in live chat, inform back end of exit, but only if the exit_action was set
        if (liveChatActive)
        {
            // The exit action is sent only when live chat is active, the exit_action value is a
            // JSONObject and a live chat context is held. The context is added so the back end
            // knows which chat ended.
            Object value = SdkUtils.getScreenDataValue(screenData, "exit_action");

            if (value instanceof JSONObject && liveChatContext != null)
            {
                formParams.params.put("live_chat_context", liveChatContext);
                performAction(ScreenParser.parseStandaloneAction((JSONObject)value), null);
            }
        }

        // Release resources
        if (ttsEnabled)
            stopTts();

        // Hide keyboard
        SdkUtils.hideKeyboard(activity);
    }

    /**
     * Releasing TTS here leaves ttsEnabled false, so the user must switch it on again after
     * returning.
     */
    @Override
    public void onStop()
    {
        // Call super
        super.onStop();

        // Turn TTS off
        if (ttsEnabled)
            stopTts();

        // Hide keyboard
        SdkUtils.hideKeyboard(activity);
    }

    /**
     * formParams keeps its entries between submissions. For that reason live_chat_context is
     * removed explicitly once live chat is off, or a stale context would be sent.
     */
    @Override
    protected void onSubmit(String message)
    {
        super.onSubmit(message);

        // Send message and context as values
        formParams.params.put("message", message);

        // Add context if it exists
        if (lastContext != null)
            formParams.params.put("context", lastContext);

        if (liveChatContext != null)
            formParams.params.put("live_chat_context", liveChatContext);

        // In live chat no placeholder is made, and any placeholder bubbles still shown are
        // removed.
        if (liveChatActive)
        {
            // Clean up chat window
            removeStaleFields();

            // Inform back end of database sequence number
            if (liveChatContext != null)
                formParams.params.put("live_chat_context", liveChatContext);
        }
        else
        {
            // Remove live chat data if it exists
            formParams.params.remove("live_chat_context");

            // Add pending field
            createPendingField();
        }

        // The screen's own action carries the message, context and response_field_id to the back
        // end.
        performAction(screenData.action, null);
    }

    /**
     * Cancels every runnable queued on this handler, then removes placeholders after the delay.
     * For example, 20 seconds gives a 20000 ms delay, and a new call restarts the wait.
     */
    public void scheduleIdleReset(int seconds)
    {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() { public void run() { removeStaleFields(); } }, seconds * 1000);
    }

    /**
     * Inserts a placeholder bubble at the prompt's index, just above the input. The cast assumes
     * addField gave the chatBubble type a ChatBubbleView.
     */
    public ChatBubbleView createPendingField()
    {
        // Create field ID
        pendingResponseId = UUID.randomUUID();

        // Sent along so the reply can be matched to this field
        formParams.params.put("response_field_id", pendingResponseId);

        // Create field based on chatBubble
        pendingField = new FormField();
        pendingField.type = "chatBubble";
        pendingField.color = placeholderBackground;
        addField(container, container.indexOfChild(chatPrompt), pendingField);

        ChatBubbleView bubbleView = (ChatBubbleView)pendingField.view;
        bubbleView.setPlaceholder(placeholderColor);

        // Return bubble
        return bubbleView;
    }

    /**
     * Stops the current and queued speech but keeps the engine, unlike stopTts.
     */
    public void stopSpeech()
    {
        if (textToSpeech != null)
            textToSpeech.stop();
    }

    /**
     * The mic listener here reads auto_enable_tts_on_mic from getScreen() each time the mic turns
     * on.
     */
    @Override
    protected void setupPrompt()
    {
        super.setupPrompt();

        // Mic turned on?
        final ChatScreen self = this;

        chatPrompt.setOnMicEnabledListener(new Runnable()
        {
            public void run()
            {
                self.onMicEnabled();
            }
        });
    }

    /**
     * If the last choice list accepts the text as an option, no bubble is added and super is not
     * told.
     */
    @Override
    protected void onPromptSubmitted(String text)
    {
        // Last field value? Fit it in
        if (tryLastFieldInput(text))
            return;

        // Show the user's message
        addUserMessage(text);

        // Inform super
        super.onPromptSubmitted(text);

        // Clear field selection on next display
        final ChatScreen self = this;

        // Posting to the activity handler delays the clear until the work already queued there has
        // run.
        activity.getHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                self.clearSelectedField();
            }
        });
    }

    /**
     * Without this the placeholder would stay on screen, waiting for a reply that will not come.
     */
    @Override
    public void onApiFailure(ApiCallback callback)
    {
        super.onApiFailure(callback);

        removePendingField();
    }

    /**
     * Sets colors, title, mic listener, header and TTS button, then pads the screen's choice
     * lists.
     */
    @Override
    public void bindScreen(final Screen screen)
    {
        super.bindScreen(screen);

        // Placeholder color
        Object value = SdkUtils.getScreenDataValue(screen, "placeholder_color");
        if (value instanceof String) placeholderColor = (String)value;

        value = SdkUtils.getScreenDataValue(screen, "placeholder_background");
        if (value instanceof String) placeholderBackground = (String)value;

        // Set main title
        if (screen.title != null)
        {
            // The title is black and start-aligned, to match the white header.
            navigator.setTitle(screen.title, "black");
            navigator.titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }

        // Mic turned on?
        chatPrompt.setOnMicEnabledListener(new Runnable()
        {
            public void run()
            {
                onMicEnabledForScreen(screen);
            }
        });

        // Set white input area background
        chatPrompt.setEditTextBackgroundColor(Color.WHITE);

        setupHeader();
        setupTtsButton();
        applyFieldPadding(screen.fields);
    }

    /**
     * Empty responses change nothing. Otherwise liveChatContext is reset, and unless some field
     * carries a live chat context, inChat stays false and live chat ends after this call.
     */
    @Override
    public void onResponse(ApiResponse response)
    {
        super.onResponse(response);

        // Nothing to show without fields
        if (!response.hasFields())
            return;

        // Assume no live chat in existence
        liveChatContext = null;

        // Clear history when we have a new message
        for (int i = 0; i < response.fields.size(); i++)
        {
            // One chatBubble anywhere in the response clears the history before any field is
            // handled.
            if (response.fields.get(i).type.equals("chatBubble"))
            {
                // Any incoming chat bubble starts a new history. bubbleHistory is what TTS reads
                // aloud once it has initialised.
                bubbleHistory.clear();
                break;
            }
        }

        // Look for context
        boolean inChat = false;

        for (int i = 0; i < response.fields.size(); i++)
        {
            // A one-element holder so that field[0] can be swapped for pendingField when the reply
            // fills the placeholder. Later steps then act on the view actually shown.
            final FormField[] field = new FormField[] { response.fields.get(i) };

            // Pull context value from the data and store it
            Object contextValue = SdkUtils.getFieldDataValue(field[0], "context");

            if (contextValue instanceof JSONObject)
                lastContext = (JSONObject)contextValue;

            // Look for live chat
            Object liveChatValue = SdkUtils.getFieldDataValue(field[0], "live_chat_context");

            if (liveChatValue instanceof JSONObject)
            {
                liveChatContext = (JSONObject)liveChatValue;
                // When several fields carry a live chat context, the last one sets inChat and the
                // sequence.
                inChat = liveChatContext.optBoolean("is_live_chat");
                liveChatSequence = liveChatContext.optInt("sequence");
            }

            // Does this field have a response field ID, is valid, and matches a pending one?
            Object responseFieldValue = SdkUtils.getFieldDataValue(field[0], "response_field_id");
            String responseFieldId = null;

            // For example, createPendingField sent UUID X. A chatBubble field whose
            // response_field_id equals X's string fills the placeholder, while a different id or
            // type removes it and the field is added as a new view.
            if (responseFieldValue instanceof String)
                responseFieldId = (String)responseFieldValue;

            // A reply fills the pending placeholder only when all of these hold: a placeholder
            // exists and is still shown, its UUID matches the reply's response_field_id, and both
            // have the same type.
            // Any other field is added as a new view and the placeholder is dropped.
            if (pendingField != null && container.indexOfChild(pendingField.view) != -1 && responseFieldId != null && pendingResponseId != null && pendingResponseId.toString().equals(responseFieldId) && pendingField.type.equals(field[0].type))
            {
                // Remove pending ID for next field
                pendingResponseId = null;

                // Speak it
                if (ttsEnabled)
                    speakText(field[0].title);

                // Hide keyboard if necessary
                if (field[0].params.contains("JalriRaOptionDismissKeyboard"))
                    SdkUtils.hideKeyboard(activity);

                // Put field into the chat pending field
                ChatBubbleView bubbleView = (ChatBubbleView)pendingField.view;
                bubbleView.setField(field[0]);
                // From here on field[0] is the placeholder, whose view now shows the reply.
                field[0] = pendingField;
                pendingField = null;

                // Save following field fill
                bubbleHistory.add(bubbleView);
            }
            else
            {
                // This only acts if the placeholder is still in the container.
                removePendingField();

                // Inserting at the prompt's index keeps replies in arrival order, directly above
                // the input.
                addField(container, container.indexOfChild(chatPrompt), field[0]);

                // A new bubble was added
                if (field[0].view instanceof ChatBubbleView)
                {
                    // Speak new message
                    if (ttsEnabled)
                        speakText(field[0].title);

                    // Store this for later
                    ChatBubbleView bubbleView = (ChatBubbleView)field[0].view;
                    bubbleView.sizeLocked = true;
                    bubbleHistory.add(bubbleView);
                }
            }

            // Animate the bubble to its spot
            if (field[0].view instanceof ChatBubbleView)
                showFieldAndScroll((ChatBubbleView)field[0].view);
        }

        // Handle entering or being in live chat
        if (!liveChatActive && inChat && ttsEnabled)
        {
            DebugLog.logInfo(this," user switched to live chat while TTS was enabled.");
            stopTts();
        }

        // Entering live chat: the agent's messages are polled while the chat is up
        if (!liveChatActive && inChat)
            startPolling();

        liveChatActive = inChat;

        // The user is notified only while live chat is active, the app is in the background and a
        // theme exists.
        if (liveChatActive && !MainActivity.isInForeground && SdkTracker.appTheme != null)
            showBackgroundNotification(null);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Hide keyboard
        SdkUtils.hideKeyboard(activity);
    }

    /**
     * While live chat is active the exit runs only after the dialog is confirmed. Otherwise it
     * runs at once.
     */
    @Override
    public void onExitRequested(Runnable runnable)
    {
        // In a live chat, leaving has to be confirmed
        if (liveChatActive)
            showExitConfirmation(runnable);
        else
            runnable.run();
    }

    /**
     * Uses the same rule as onExitRequested.
     */
    @Override
    public void onCloseRequested(Runnable runnable)
    {
        if (liveChatActive)
            showExitConfirmation(runnable);
        else
            runnable.run();
    }

    @Override
    public void handleCustomAction(Action action, FormField field)
    {
        // Reads the action value as a number of seconds, where -1 means no timeout. For "20", a
        // placeholder is added if none is shown, and placeholders are removed after 20000 ms.
        int resultTimeout = SdkUtils.parseIntOrDefault(action.value);

        if (resultTimeout != -1)
        {
            // Create pending field
            if (findActiveField() == null)
            {
                createPendingField();
                scrollToBottom();
            }

            // Set timeout
            scheduleIdleReset(resultTimeout);
        }
    }

    /**
     * Stretches the close button to the bar height with only right padding, and adds the bottom
     * divider. It also collapses the nav bar overlay and clears the container padding.
     */
    private void setupHeader()
    {
        TDImageButton closeButton = navigator.getCloseButton();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();

        lp.topMargin = 0;
        lp.rightMargin = 0;
        lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        closeButton.setPadding(0, 0, activity.getScaledSize(ViewIds.toolbarButtonPadding), 0);
        closeButton.setImageResource(DrawableIds.icClose);
        closeButton.setButtonColor(0xFF969696);
        navigator.getNavBar().addView(createDivider(activity));

        navigator.getNavBarOverlay().getLayoutParams().height = 0;
        navigator.getNavBarOverlay().setVisibility(View.GONE);
        container.setPadding(0, 0, 0, 0);
    }

    /**
     * Padding values are in font units. For example, left 1 with baseFontSize 16, icon size 40 and
     * icon margin 8 gives 16 + 40 + 16 = 72 px, which lines the list up with bubble text.
     */
    private void applyFieldPadding(List<FormField> fields)
    {
        // Compensate for avatar and margins so that text appears in line
        for(FormField field : fields)
        {
            if (field.view instanceof ChoiceListView)
            {
                Padding padding = field.padding;
                int extraLeftMargin = ChatBubbleView.getIconSize() + 2 * ChatBubbleView.getIconMargin();
                int extraRightMargin = ChatBubbleView.getMarginH();
                ChoiceListView pictureView = (ChoiceListView)field.view;
                pictureView.setContentPadding(Math.round(padding.left * SdkTracker.baseFontSize) + extraLeftMargin, Math.round(padding.top * SdkTracker.baseFontSize) + field.topMargin, Math.round(padding.right * SdkTracker.baseFontSize) + extraRightMargin, Math.round(padding.bottom * SdkTracker.baseFontSize));
            }
        }
    }

    /**
     * Removes every placeholder bubble. pendingField can still point at a removed view, and the
     * container check in onResponse keeps such a placeholder from being refilled.
     */
    private void removeStaleFields()
    {
        for(int i = 0; i < container.getChildCount(); i++)
        {
            View view = container.getChildAt(i);

            if (view instanceof ChatBubbleView)
            {
                ChatBubbleView bubbleView = (ChatBubbleView)view;

                if (bubbleView.isPlaceholder())
                {
                    container.removeView(bubbleView);
                    // Stepping back keeps the index on the child that moved into the freed slot.
                    i--;
                }
            }
        }
    }

    /**
     * Builds the title and message from screen data, and a passed message replaces the configured
     * one. The fixed id means each call replaces the previous notification. If the main class is
     * missing, nothing is shown.
     */
    private void showBackgroundNotification(String updateMessage)
    {
        try
        {
            String title = null;

            // Notification title
            Object titleValue = SdkUtils.getScreenDataValue(screenData, "background_message_notification_title");
            if (titleValue instanceof String) title = (String)titleValue;

            // Notification message
            if (updateMessage == null)
            {
                titleValue = SdkUtils.getScreenDataValue(screenData, "background_message_notification_message");
                if (titleValue instanceof String) updateMessage = (String)titleValue;
            }

            // Create notification
            Class mainClass = Class.forName("com.gardafen.members.AppMainActivity");
            Notification notification = SdkTracker.appTheme.buildNotification(title, updateMessage, activity, mainClass, null, false, "NOTIFICATION_CHANNEL_ID_USER_SESSION");
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            // Show notification
            NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(2, notification);
        }
        catch(ClassNotFoundException e1){}
    }

    /**
     * Searches from the bottom, so it returns the newest placeholder, or null if none is shown.
     */
    private ChatBubbleView findActiveField()
    {
        for(int i = container.getChildCount() - 1; i >= 0; i--)
        {
            View field = container.getChildAt(i);

            if (field instanceof ChatBubbleView)
            {
                ChatBubbleView bubbleView = (ChatBubbleView) field;
                if (bubbleView.isPlaceholder())
                    return bubbleView;
            }
        }

        return null;
    }

    /**
     * Only the last choice list in the container is tried, and its selectOption result decides.
     * Null or empty text always gives false.
     */
    private boolean tryLastFieldInput(String text)
    {
        if (text != null && !text.isEmpty())
            for(int i = container.getChildCount() - 1; i >= 0; i--)
            {
                View field = container.getChildAt(i);

                if (field instanceof ChoiceListView)
                {
                    ChoiceListView list = (ChoiceListView)field;
                    return list.selectOption(text);
                }
            }

        return false;
    }

    /**
     * The confirmed flag is set on the activity before the exit runs.
     */
    private void exitConfirmed(Runnable runnable, FormField field)
    {
        activity.setExitConfirmed(true);
        runnable.run();
    }

    /**
     * Needs ttsButton, which setupTtsButton creates in bindScreen.
     */
    private void stopTts()
    {
        // Show the TTS-off icon
        ttsButton.setImageResource(DrawableIds.icTtsOff);

        // Release TTS
        if (textToSpeech != null)
            textToSpeech.shutdown();

        textToSpeech = null;

        // Not initialized yet
        ttsStatus = -2;
        ttsEnabled = false;
    }

    /**
     * Adds the button to the nav bar at full bar height, wrapped to the icon width, showing the
     * off icon.
     */
    private void setupTtsButton()
    {
        // TTS button; a redraw replaces the one added before
        if (ttsButton != null)
            navigator.getNavBar().removeView(ttsButton);
        ttsButton = new TDImageButton(activity);

        ttsButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ttsButton.setImageResource(DrawableIds.icTtsOff);
        navigator.getNavBar().addView(ttsButton);
        ttsButton.setPadding(activity.getScaledSize(ViewIds.toolbarButtonPadding), 0, 0, 0);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ttsButton.setLayoutParams(lp);

        // Toggle TTS mode
        ttsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onTtsButtonClick(v);
            }
        });
    }

    private void onTtsButtonClick(View v)
    {
        if (ttsEnabled)
            stopTts();
        else
            startTtsWithCheck();
    }

    /**
     * The engine starts asynchronously. ttsEnabled is set at once, but speech is gated by the
     * status that onTtsInit stores.
     */
    private void startTts()
    {
        // Change looks
        ttsButton.setImageResource(DrawableIds.icTtsOn);

        // Init speech
        textToSpeech = new TextToSpeech(activity, new TextToSpeech.OnInitListener()
        {
            @Override
            public void onInit(int status)
            {
                onTtsInit(status);
            }
        });

        // Use English
        textToSpeech.setLanguage(java.util.Locale.US);

        // TTS is now enabled
        ttsEnabled = true;
    }

    /**
     * Once the engine is ready, the whole bubble history is queued, so switching TTS on reads the
     * conversation so far.
     */
    private void onTtsInit(int status)
    {
        ttsStatus = status;
        speakAllFields();
    }

    private void speakAllFields()
    {
        for(ChatBubbleView chatBubble : bubbleHistory)
            speakText(chatBubble.getFieldTitle());
    }

    /**
     * QUEUE_ADD appends rather than interrupting, so messages are read in the order they arrive.
     */
    private void speakText(String message)
    {
        if (ttsStatus != TextToSpeech.SUCCESS)
            return;

        textToSpeech.speak(message, TextToSpeech.QUEUE_ADD, null);
    }

    private void startTtsWithCheck()
    {
        // Check that TTS is installed
        checkTtsData(new Runnable()
        {
            @Override
            public void run() // Install check result
            {
                startTts();
            }
        });
    }

    /**
     * Starts the engine's data check for a result and marks an external activity as open on the
     * activity. The result is routed to onTtsInstallResult.
     */
    private void checkTtsData(final Runnable success)
    {
        // Check if TTS data is installed
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

        activity.externalActivityOpen = true;
        activity.suppressResumeCheck = true;
        activity.startActivityForResult(checkIntent, 315571);

        final ChatScreen self = this;

        activity.setActivityResultListener((requestCode, resultCode, data) -> self.onTtsInstallResult(success, requestCode, resultCode, data));
    }

    /**
     * The activity flags are reset before the request code is checked, so any result clears them.
     */
    private void onTtsInstallResult(Runnable onSuccess, int requestCode, int resultCode, Intent data)
    {
        activity.externalActivityOpen = false;
        activity.suppressResumeCheck = false;

        // Handle result
        if (requestCode != 315571)
            return;

        // Available?
        if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
            onSuccess.run();
        else
        {
            // If the check fails, the install screen opens and TTS stays off until the user taps
            // again.
            Intent installIntent = new Intent();
            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            activity.startActivity(installIntent);
        }
    }

    private void onMicEnabled()
    {
        // Should we enable TTS?
        Object value = SdkUtils.getScreenDataValue(getScreen(), "auto_enable_tts_on_mic");

        if (value instanceof Boolean && (Boolean)value)
            startTtsWithCheck();
    }

    /**
     * The same rule as onMicEnabled, but it reads from the screen passed to bindScreen.
     */
    private void onMicEnabledForScreen(Screen screen)
    {
        // Should we enable TTS?
        Object value = SdkUtils.getScreenDataValue(screen, "auto_enable_tts_on_mic");

        if (value instanceof Boolean && (Boolean)value)
            startTtsWithCheck();
    }

    /**
     * Builds a right-aligned bubble with white text and inserts it above the prompt.
     */
    private void addUserMessage(String message)
    {
        FormField field = new FormField();
        field.type = ChatBubbleView.CHAT_BUBBLE;
        field.params.add("JalriRaOptionRight");
        field.text = message;
        field.textColor = "white";

        addField(container, container.indexOfChild(chatPrompt), field);

        if (field.view instanceof ChatBubbleView)
            showFieldAndScroll((ChatBubbleView)field.view);
    }

    /**
     * Needs all four screen-data texts. If any is missing, the exit runs without a dialog. The OK
     * color defaults to "blue".
     */
    private void showExitConfirmation(final Runnable exitAction)
    {
        // Get localized strings
        Object titleValue = SdkUtils.getScreenDataValue(this.screenData, "exit_confirmation_title");
        String title = titleValue instanceof String ? (String)titleValue : null;

        Object messageValue = SdkUtils.getScreenDataValue(this.screenData, "exit_confirmation_message");
        String message = messageValue instanceof String ? (String)messageValue : null;

        Object yesValue = SdkUtils.getScreenDataValue(this.screenData, "exit_confirmation_button_ok");
        String yes = yesValue instanceof String ? (String)yesValue : null;

        Object noValue = SdkUtils.getScreenDataValue(this.screenData, "exit_confirmation_button_cancel");
        String no = noValue instanceof String ? (String)noValue : null;

        // Without all texts, exit right away
        if (title == null || message == null || yes == null || no == null)
        {
            exitAction.run();
            return;
        }

        // OK button color
        Object colorValue = SdkUtils.getScreenDataValue(this.screenData, "exit_confirmation_button_ok_button_color");
        String buttonColor = colorValue instanceof String ? (String)colorValue : "blue";

        ArrayList<FormField> okFields = new ArrayList<FormField>();
        FormField okField = new FormField();
        okField.title = yes;
        okField.color = buttonColor;

        final ChatScreen self = this;

        okField.clickActionListener = new ClickActionListener()
        {
            @Override
            public void onClick(FormField field)
            {
                self.exitConfirmed(exitAction, field);
            }
        };

        okFields.add(okField);

        // Show custom dialog
        activity.showDialog(title, null, message, no, okFields, false, null);
    }

    /**
     * Starts ChatPollingService with the screen data's polling configuration (under the service's
     * own extra key), for this chat.
     */
    private void startPolling()
    {
        // With no JSONObject config, no polling starts and no session is set. The config reaches
        // the service as a string extra.
        Object config = SdkUtils.getScreenDataValue(screenData, ChatPollingService.intentExtraKey);

        if (config instanceof JSONObject)
        {
            ChatPollingService.chatSession = this;
            activity.startService(new Intent(activity, ChatPollingService.class).putExtra(ChatPollingService.intentExtraKey, config.toString()));
        }
    }

    public void showNoConnection()
    {
        showSystemMessage("message_no_connection");
    }

    public void showNoResponse()
    {
        showSystemMessage("message_no_response");
    }

    /**
     * Ends live chat locally, so a later live response starts polling again. It then removes
     * placeholders and adds the configured field, with a notification if the app is in the
     * background.
     */
    private void showSystemMessage(String dataName)
    {
        // System message shows up locally, not using the flow
        liveChatActive = false;
        liveChatContext = null;

        // Remove placeholder bubbles
        removeStaleFields();

        // Show the configured message
        Object fieldValue = SdkUtils.getScreenDataValue(this.screenData, dataName);

        if (fieldValue instanceof JSONObject)
        {
            FormField field = ScreenParser.parseField((JSONObject)fieldValue, null, false, null, null);

            if (!MainActivity.isInForeground && SdkTracker.appTheme != null)
                showBackgroundNotification(field.title);

            addField(container, container.indexOfChild(chatPrompt), field);

            if (field.view instanceof ChatBubbleView)
                showFieldAndScroll((ChatBubbleView)field.view);
        }
    }

    /**
     * The cast assumes the prompt field's view is a ChatBubbleView.
     */
    private void clearSelectedField()
    {
        if (getPromptField() != null)
        {
            ChatBubbleView lastField = (ChatBubbleView) getPromptField().view;
            lastField.setFocusAction(null);
        }

        scrollToBottom();
    }

    private void scrollToBottom(ChatBubbleView lastField)
    {
        lastField.setFocusAction(null);
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void showFieldAndScroll(ChatBubbleView bubbleView)
    {
        // Animate the bubble to its spot, once its text is laid out (the spot is measured from it)
        OneShotPreDrawListener.add(bubbleView, bubbleView::animateIn);

        // Then scroll to the right spot
        final ChatBubbleView finalBubbleView = bubbleView;

        // Posting delays the scroll until the new bubble has been added and laid out in the queued
        // work.
        activity.getHandler().post(new Runnable() { public void run() {  scrollToBottom(finalBubbleView); }});
    }

    /**
     * Clears the placeholder state only when its view is still in the container. A detached
     * placeholder leaves pendingField and pendingResponseId set.
     */
    private void removePendingField()
    {
        if (pendingField != null)
        {
            if (container.indexOfChild(pendingField.view) != -1)
            {
                container.removeView(pendingField.view);
                pendingField = null;
                pendingResponseId = null;
            }
        }
    }

    private void showKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void setInputText(String inputText)
    {
        this.inputText = inputText;
    }

    public String getInputText()
    {
        return inputText;
    }
}
