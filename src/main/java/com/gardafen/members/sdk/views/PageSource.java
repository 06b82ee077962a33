package com.gardafen.members.sdk.views;

import android.view.View;

import java.util.List;

/**
 * Gives a carousel the views of its pages, in order.
 */
public interface PageSource {
    /**
     * The order of the list is the order the pages are shown in.
     */
    List<View> getPages();
}
