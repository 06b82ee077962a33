// Stand-in for the OpenTok Android SDK's BaseVideoRenderer (com.opentok.android): the base of a renderer that draws a stream into its view.
package com.opentok.android;

import android.view.View;

/**
 * Base of a video renderer: it owns the view that a publisher or subscriber shows.
 */
public abstract class BaseVideoRenderer {
    /** Style key for how the video is scaled into its view. */
    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    /** Scale value: fill the view, cropping the video. */
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    /** The view this renderer draws into. */
    public abstract View getView();
}
