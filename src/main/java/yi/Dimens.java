package yi;

import app.res.R;

/**
 * Sizes of the video room.
 */
public final class Dimens {
    /** Padding around a participant's name on their video. */
    public static final int NAME_PADDING_HORIZONTAL = R.dimen.video_room_name_padding_horizontal;
    /**
     * Padding above and below the name.
     */
    public static final int NAME_PADDING_VERTICAL = R.dimen.video_room_name_padding_vertical;

    private Dimens() {
    }
}
