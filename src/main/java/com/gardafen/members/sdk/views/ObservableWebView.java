package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A web view that tells a listener when its content scrolls, so a screen can tell when the reader
 * has moved through a document (an agreement, for example).
 */
public class ObservableWebView extends WebView {

    /** Told each time the content of the web view scrolls. */
    public interface ScrollCallback {
        void onScroll();
    }

    private ScrollCallback scrollCallback;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the listener told on each scroll; null stops the calls.
     */
    public void setScrollCallback(ScrollCallback callback) {
        this.scrollCallback = callback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // This runs for every scroll step, many times during a fling, and passes no position. The
        // callback reads the scroll itself and must stay cheap.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollCallback != null) {
            scrollCallback.onScroll();
        }
    }
}
