package com.gardafen.members.sdk.views;

import android.widget.SeekBar;

/**
 * Told with the new progress whenever a slider moves.
 */
public interface SeekListener {
    /**
     * The slider is passed along, so one listener can serve several sliders.
     */
    void onSeekProgressChanged(SeekBar seekBar, int progress);
}
