package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.View;

/**
 * The line between the rows of a list. The list that adds it sets its colour and height; the line
 * itself is decoration, so accessibility services pass over it, and lists tell their dividers
 * from their rows by this type.
 */
public class DividerView extends View {

    /**
     * Constructor
     *
     * @param context initiating context
     */
    public DividerView(Context context) {
        super(context);
        // Neither focusable nor read out, so moving through a list with a screen reader never
        // stops on a line.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setFocusable(false);
    }
}
