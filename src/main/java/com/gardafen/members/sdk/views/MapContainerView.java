package com.gardafen.members.sdk.views;

import android.content.Context;

import com.gardafen.members.sdk.data.FormField;
import com.google.android.gms.maps.MapView;

/**
 * The map of a map field on a screen that drives the map itself: the screen passes the map its
 * lifecycle (create, start, resume, pause, destroy) and draws on it once it is ready.
 */
public class MapContainerView extends MapView {
    /**
     * Constructor
     *
     * @param context initiating context
     * @param field   data object associated with the corresponding field
     */
    public MapContainerView(Context context, FormField field) {
        super(context);
        // The accessibility label is preferred over the title. The field keeps this view, so the
        // screen can reach the map through it.
        setContentDescription(field.accessibilityLabel != null ? field.accessibilityLabel : field.title);
        field.view = this;
    }
}
