package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A tappable link in a text: drawn underlined in its colour, with a light background of the same
 * colour while a finger is on it.
 */
public abstract class HighlightableSpan extends ClickableSpan {
    /** The colour of links that do not name one. */
    private static final int DEFAULT_COLOR = 0xFF0060FC;

    private final int color;
    private boolean highlighted;

    public HighlightableSpan() {
        this(DEFAULT_COLOR);
    }

    public HighlightableSpan(int color) {
        this.color = color;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /** Highlights the link while it is pressed; the text view is redrawn by its movement method. */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // Setting the paint colour here means the link does not take the text view's own text
        // colour.
        paint.setColor(color);
        paint.setUnderlineText(true);
        // An alpha of 0x33 is 51 of 255, about 20%, over the link's own red, green and blue. When
        // not pressed, the background is cleared.
        paint.bgColor = highlighted ? Color.argb(0x33, Color.red(color), Color.green(color), Color.blue(color)) : Color.TRANSPARENT;
    }
}
