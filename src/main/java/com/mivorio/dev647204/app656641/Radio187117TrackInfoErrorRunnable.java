package com.mivorio.dev647204.app656641;

import android.widget.Toast;

/**
 * Displays a message indicating an error occurred retrieving track info.
 */
final class Radio187117TrackInfoErrorRunnable implements Runnable {
    /**
     * Parent activity.
     */
    final Radio187117 radio;

    /**
     * Makes this runnable for the given parent activity.
     * @param radio parent activity.
     */
    Radio187117TrackInfoErrorRunnable(final Radio187117 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Toast.makeText needs a thread with a Looper, so this runnable has to run on the UI
        // thread.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
