package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.LinearLayout;

/**
 * A linear layout that lets its owner draw behind its children: the drawCallback, when set, draws
 * on the layout's canvas before the children are drawn. Owners call setWillNotDraw(false) so that
 * the layout draws at all, and invalidate() after changing the callback.
 */
public class DrawableLinearLayout extends LinearLayout {

    /** Draws on the layout's canvas, behind its children. */
    public interface DrawCallback {
        void onDraw(Canvas canvas);
    }

    /** What is drawn behind the children; nothing when null. */
    public DrawCallback drawCallback;

    public DrawableLinearLayout(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // View.draw calls onDraw before dispatchDraw. What the callback draws therefore lies over
        // the background and under the children.
        super.onDraw(canvas);
        if (drawCallback != null) {
            drawCallback.onDraw(canvas);
        }
    }
}
