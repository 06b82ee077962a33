package yi;

import app.res.R;

/**
 * The round background and pressed highlight of the video room's control buttons.
 */
public final class ButtonResources {
    /**
     * Drawable resource ids, resolved against the app's resources.
     */
    public static final int backgroundIcon = R.drawable.video_room_button_background;
    public static final int highlightIcon = R.drawable.video_room_button_highlight;

    private ButtonResources() {
    }
}
