package com.gardafen.members.sdk.views;

/**
 * Told whenever a screen's scroll view has scrolled.
 */
public interface ScrollChangeListener {
    /**
     * No position is passed; the listener reads the scroll view itself if it needs one.
     */
    void onScrollChanged();
}
