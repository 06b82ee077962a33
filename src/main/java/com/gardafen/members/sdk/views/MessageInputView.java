package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FontStyle;

import java.util.ArrayList;

import app.base.ChatPromptFragment;
import app.res.DrawableIds;
import app.res.ViewIds;
import app.ui.AttachmentPicker;
import app.ui.AttachmentPicker2;
import app.ui.FontFactory;

/**
 * The prompt at the bottom of a chat screen: an optional attachment button, the text field and
 * the round send/mic button. Typed text is handed to the submit listener when the button is
 * tapped or the keyboard's send key is pressed. On chat screens that support voice input the
 * button is a mic while the field is empty: a tap then listens for speech and submits what was
 * said.
 */
@SuppressLint("ViewConstructor")
public class MessageInputView extends LinearLayout {

    /**
     * Receives the text that the member submits.
     */
    public interface OnSubmitListener {
        void onSubmit(String text);
    }

    private final MainActivity activity;
    private final ChatPromptFragment host;
    private final EditText editText;
    private final MicButton sendButton;
    private final TDImageButton attachmentButton;
    private OnSubmitListener submitListener;
    private Runnable micEnabledListener;
    private SpeechRecognizer speechRecognizer;

    public MessageInputView(MainActivity activity, String hint, ChatPromptFragment host) {
        super(activity);
        this.activity = activity;
        this.host = host;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Padding is 10 times the base font size and buttons are 40 times it, rounded to pixels. A
        // base of 1.5 gives 15 px padding and 60 px buttons.
        int padding = Math.round(SdkTracker.baseFontSize * 10.0f);
        setPadding(padding, padding, padding, padding);

        // The attachment button stays hidden until a screen shows it (showAttachmentButton).
        attachmentButton = new TDImageButton(activity);
        attachmentButton.setImageResource(DrawableIds.ic_select_file);
        attachmentButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        attachmentButton.setContentDescription(SdkTracker.appTheme.localize("Attach a file"));
        attachmentButton.setVisibility(GONE);
        attachmentButton.setOnClickListener(v -> onAttachmentClick());
        int buttonSize = Math.round(SdkTracker.baseFontSize * 40.0f);
        addView(attachmentButton, new LayoutParams(buttonSize, buttonSize));

        editText = new EditText(activity);
        editText.setHint(hint);
        // One line, so that the keyboard's action key sends instead of starting a new line.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        FontStyle.setFont(editText, FontFactory.fontRegular());
        editText.setOnEditorActionListener((view, actionId, event) -> {
            // Other actions return false, so the default editor handling still runs for them.
            if (actionId != EditorInfo.IME_ACTION_SEND) {
                return false;
            }
            submit();
            return true;
        });
        LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        textParams.setMarginEnd(padding);
        addView(editText, textParams);

        // The button shows the mic while the field is empty (on screens that allow voice) and
        // the send icon once something is typed.
        sendButton = new MicButton(activity, host);
        sendButton.setContentDescription(SdkTracker.appTheme.localize("Send"));
        sendButton.setOnClickListener(v -> onSendButtonClick());
        addView(sendButton, new LayoutParams(buttonSize, buttonSize));
        // The field is empty at first, so the button starts as the mic.
        sendButton.setMicMode(true);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                sendButton.setMicMode(s.length() == 0);
            }
        });
    }

    public void setOnSubmitListener(OnSubmitListener listener) {
        submitListener = listener;
    }

    /**
     * Runs each time the member turns on voice input with the mic button.
     */
    public void setOnMicEnabledListener(Runnable listener) {
        micEnabledListener = listener;
    }

    public EditText getEditText() {
        return editText;
    }

    public void setEditTextBackgroundColor(int color) {
        editText.setBackgroundColor(color);
    }

    public void showAttachmentButton() {
        attachmentButton.setVisibility(VISIBLE);
    }

    public void hideAttachmentButton() {
        attachmentButton.setVisibility(GONE);
    }

    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(ViewIds.fieldBottomMargin);
    }

    /**
     * The attachment button opens the screen's attachment picker, when the screen has one, with
     * the options that the screen gives.
     */
    private void onAttachmentClick() {
        if (host.attachmentPicker == null) {
            return;
        }
        if (host instanceof AttachmentPicker.OptionsProvider) {
            host.attachmentPicker.showOptions(((AttachmentPicker.OptionsProvider) host).getOptions(), AttachmentPicker2.PickerMode.RADIO);
        } else {
            host.attachmentPicker.showChooser(true, false);
        }
    }

    private void onSendButtonClick() {
        // Both checks must hold: if text is in the field, a tap sends it even while the mic state
        // is active.
        if (sendButton.isMicActive() && editText.length() == 0) {
            startListening();
        } else {
            submit();
        }
    }

    /**
     * Hands the typed text to the listener and empties the field; nothing happens while it is
     * blank.
     */
    private void submit() {
        // The text is trimmed, so text made only of spaces counts as blank and stays in the field
        // unsent.
        String text = editText.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        // The field is cleared before the listener runs, so the listener may fill it again.
        // Clearing also turns the button back to the mic.
        editText.setText("");
        if (submitListener != null) {
            submitListener.onSubmit(text);
        }
    }

    /**
     * Listens for one spoken message; the best match is put in the field and submitted. The mic
     * grows with the loudness of the voice while it listens.
     */
    private void startListening() {
        // This is checked on every tap. On a device without a recognizer the error shows each
        // time, and the mic-enabled listener is not run.
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            host.showError(SdkTracker.appTheme.localize("Speech recognition is not available"));
            return;
        }
        if (micEnabledListener != null) {
            micEnabledListener.run();
        }
        // One recognizer is created lazily and reused for each session until the view is detached.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity);
            speechRecognizer.setRecognitionListener(new SpeechListener());
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Only the best match is asked for; onResults uses the first entry.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // The shade stays fully shown while listening; stopListening clears it.
        sendButton.setShadeAlpha(255);
        speechRecognizer.startListening(intent);
    }

    private void stopListening() {
        sendButton.setShadeAlpha(0);
        sendButton.resetMatrix();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the recognizer. A tap after the view is attached again creates a new one.
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
    }

    /**
     * Follows one listening session of the recognizer.
     */
    private class SpeechListener implements RecognitionListener {
        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            // The raw loudness in dB goes to the mic, which scales with it.
            sendButton.setMicScale(rmsdB);
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            stopListening();
        }

        @Override
        public void onError(int error) {
            // End of speech, errors and results all reset the mic, so it shrinks back however the
            // session ends.
            stopListening();
        }

        @Override
        public void onResults(Bundle results) {
            stopListening();
            ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // With no match the field is left as it is and nothing is submitted.
            if (matches != null && !matches.isEmpty()) {
                // Setting the text turns the button to send; submit then empties the field, which
                // brings the mic back.
                editText.setText(matches.get(0));
                submit();
            }
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
