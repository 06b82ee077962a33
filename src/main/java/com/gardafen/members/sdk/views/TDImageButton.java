/*
 * Image view used as a button whose colour filter switches between a base colour and a derived
 * tint while it is pressed or focused, with the platform focus highlight turned off. For the
 * messages button, the content description read while the voice assistant is on also includes the
 * unread count.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkTracker;

import app.res.ItemIds;
import app.ui.PulseColors;

public class TDImageButton extends ImageView {

    /**
     * Boxed so that null can mean setButtonColor has not been called, in which case tinting does
     * nothing.
     */
    private Integer buttonColor;
    private int tintColor;

    public TDImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableDefaultFocusHighlight();
    }

    public TDImageButton(Context context) {
        super(context);
        disableDefaultFocusHighlight();
    }

    private void applyTint(boolean state) {
        if (buttonColor == null) {
            return;
        }

        if (state) {
            setColorFilter(tintColor);
        } else {
            if (buttonColor != null) {
                setColorFilter(buttonColor);
            }
        }
    }

    private void disableDefaultFocusHighlight() {
        // The default focus highlight is only available from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setDefaultFocusHighlightEnabled(false);
        }
    }

    @SuppressLint("GetContentDescriptionOverride")
    @Override
    public CharSequence getContentDescription() {

        if (this.getId() == ItemIds.messagesButton && SdkTracker.isVoiceAssistantEnabled()) {

            if(MainActivity.instance.unreadBadgeController.hasUnreadMessages()) {
                // Example: a description of Messages with three unread gives "Messages 3 unread
                // messages."
                return super.getContentDescription().toString() + " " + MainActivity.instance.unreadBadgeController.getUnreadCount() + " unread messages.";
            }
        }

        return super.getContentDescription();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
        Rect previouslyFocusedRect) {

        applyTint(focused);

        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Down and move show the tint; up or cancel revert to the base colour unless the button is
        // focused.
        boolean show =
            event.getAction() == MotionEvent.ACTION_DOWN ||
                event.getAction() == MotionEvent.ACTION_MOVE;

        show |= isFocused();

        applyTint(show);

        return super.onTouchEvent(event);
    }

    public void setButtonColor(int color) {

        buttonColor = color;

        setColorFilter(color);

        // The base colour is shown at once; the tint for pressed and focused states is derived
        // from it by PulseColors.normalizeColor.
        tintColor = PulseColors.normalizeColor(color);
    }
}
