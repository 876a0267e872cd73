/*
 * Runnable that removes dialog 3 from the radio and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

    private final Radio187120 radio;

    TrackInfoFailureRunnable(final Radio187120 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
