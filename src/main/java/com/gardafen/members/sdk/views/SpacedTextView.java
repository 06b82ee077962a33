package com.gardafen.members.sdk.views;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

import app.res.ViewIds;

/**
 * A text view that keeps the form's label spacing below it: the view added after it in a form is
 * placed that far down.
 */
public class SpacedTextView extends AppCompatTextView {

    public SpacedTextView(Context context) {
        super(context);
    }

    /**
     * The space left below this text, in pixels.
     */
    public int getBottomMargin() {
        // Read from resources on every call and converted to whole pixels, so it follows the
        // current configuration.
        return getResources().getDimensionPixelSize(ViewIds.form_label_spacing);
    }
}
