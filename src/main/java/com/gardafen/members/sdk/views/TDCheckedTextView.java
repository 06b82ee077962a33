/*
 * Checked text view whose XML-inflation constructor passes its context, itself and the attributes
 * to SdkUtils.applyCustomFont once the superclass is set up.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import app.ui.SdkUtils;

public final class TDCheckedTextView extends CheckedTextView {

////////////
// CONSTRUCTOR
////////////

/**
 * Constructor required by XML inflation.
 */
public TDCheckedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);

    SdkUtils.applyCustomFont(context, this, attrs);
}

}
