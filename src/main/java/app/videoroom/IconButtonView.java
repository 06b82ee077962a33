/*
 * Builds a square touch button from three stacked images: a faint background, a centered highlight
 * and the icon on top. While a finger is down or moving, the highlight takes the pressed color;
 * any other action restores the unpressed color. Lifting the finger also fires the click listener.
 * The button and highlight sizes both scale with screen density.
 */
package app.videoroom;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import yi.ButtonResources;

/**
 * Icon button that tints its highlight when pressed.
 */
public final class IconButtonView extends FrameLayout {

    ImageView iconView;
    private ImageView highlightView;

    /** Button color (unpressed). */
    private int buttonColor = 0x00000000;

    /** Button color when pressed. */
    private int pressedColor = 0xffcccccc;

    public IconButtonView(Context context, int iconTextId) {
        super(context);

        // With density 2.0 the button is 200 by 200 pixels and the highlight 100 by 100, so the
        // highlight stays half the button width at any density.
        int buttonSize = computeButtonSize(context);
        float density = context.getResources().getDisplayMetrics().density;
        int scaledHighlightSize = Math.round(50 * density);

        setLayoutParams(new ViewGroup.LayoutParams(buttonSize, buttonSize));

        ImageView backgroundView = new ImageView(context);
        backgroundView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
        backgroundView.setImageResource(ButtonResources.backgroundIcon);
        // The background is drawn at about a third of full opacity beneath the highlight and icon.
        backgroundView.setAlpha(0.315f);
        addView(backgroundView);

        highlightView = new ImageView(context);
        LayoutParams params = new LayoutParams(scaledHighlightSize, scaledHighlightSize);
        params.gravity = Gravity.CENTER;
        highlightView.setLayoutParams(params);
        highlightView.setImageResource(ButtonResources.highlightIcon);
        addView(highlightView);

        iconView = new ImageView(context);
        LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        iconParams.gravity = Gravity.CENTER;
        iconView.setLayoutParams(iconParams);
        iconView.setImageResource(iconTextId);
        addView(iconView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_MOVE) {
            highlightView.setColorFilter(pressedColor);
        } else {
            highlightView.setColorFilter(buttonColor);
        }

        // On lift the click fires before the highlight is reset; this reset repeats what the else
        // branch above already did.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            callOnClick();
            highlightView.setColorFilter(buttonColor);
        }

        // we always handle to keep down-events associated to this.
        return true;
    }

    public void setButtonColor(int color) {
        buttonColor = color;
        // The new color is applied at once, so the change shows without waiting for a touch.
        highlightView.setColorFilter(color);
    }

    public void setIconTint(int color) {
        iconView.setColorFilter(color);
    }

    public void setPressedColor(int color) {
        // Takes effect only at the next down or move event.
        pressedColor = color;
    }

    public static int computeButtonSize(Context context) {
        float du = context.getResources().getDisplayMetrics().density;
        int bs = Math.round(100 * du);
        return bs;
    }
}
