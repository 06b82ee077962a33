package yi;

import app.res.R;

/**
 * Colours of the video room.
 */
public final class Colors {
    /** Behind a participant's name on their video. */
    public static final int NAME_BACKGROUND = R.color.video_room_name_background;

    /**
     * Private, so the class only holds constants.
     */
    private Colors() {
    }
}
