package com.gardafen.members.sdk.views;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A frame that stacks views over the content below it (a header's gradient, its blurred copy of
 * the background and a sticky button). The frame itself takes no touches and no focus, so a tap
 * where no child of it answers reaches the content underneath.
 */
public class OverlayContainerView extends FrameLayout {

    public OverlayContainerView(Context context) {
        super(context);
        setClickable(false);
        setFocusable(false);
        // Only this frame is hidden from accessibility services; its children are still reported.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
}
