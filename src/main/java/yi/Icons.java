/*
 * Drawable resource ids of the video room's control-button icons, held as constants, with separate
 * microphone icons for on and off; the private constructor allows no instances.
 */
package yi;

import app.res.R;

/**
 * Icons of the video room's control buttons.
 */
public final class Icons {
    public static final int UPLOAD = R.drawable.video_room_upload;
    public static final int HELP = R.drawable.video_room_help;
    public static final int HANGUP = R.drawable.video_room_hangup;
    public static final int CAMERA_SWITCH = R.drawable.video_room_camera_switch;
    public static final int MIC_ON = R.drawable.video_room_mic_on;
    public static final int MIC_OFF = R.drawable.video_room_mic_off;

    private Icons() {
    }
}
