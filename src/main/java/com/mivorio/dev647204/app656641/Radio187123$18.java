/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187123$18 implements Runnable {
    final Radio187123 radio;

    Radio187123$18(Radio187123 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
