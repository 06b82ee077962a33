package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;

import app.ui.PulseColors;

/**
 * The error text under a field, in the error colour. Unlike other texts it gets no accessibility
 * delegate of its own: the field it belongs to reads it out.
 */
public class ErrorView extends TDTextView {

    public ErrorView(Context context) {
        this(context, null);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after the superclass constructor, so it overrides any text colour given in attrs.
        setTextColor(PulseColors.getErrorTextColor(context));
    }
}
