/*
 * Dismisses dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG, saying that
 * track info could not be fetched.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187130$18 implements Runnable {
    final Radio187130 radio;
    Radio187130$18(Radio187130 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
