package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The layout that holds the content of an overlay (the login overlay of the main layout): screens
 * are added to it by a stack controller and it is shown and faded over the main content.
 */
public class ContentRelativeLayout extends RelativeLayout {

    /**
     * For building the layout in code; inflation from a layout uses the attrs constructor.
     */
    public ContentRelativeLayout(Context context) {
        super(context);
    }

    /** Inflated from a layout. */
    public ContentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
