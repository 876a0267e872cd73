/*
 * A Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187114TrackInfoFailureTask implements Runnable {
    final Radio187114 radio;

    Radio187114TrackInfoFailureTask(Radio187114 radio187114) {
        this.radio = radio187114;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The radio object serves as the Context for the toast.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
