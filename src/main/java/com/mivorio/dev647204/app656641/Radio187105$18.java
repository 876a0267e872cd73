/*
 * Runs when track info cannot be fetched: it closes dialog 3 and shows the
 * unable-to-get-track-info message as a long toast.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187105$18 implements Runnable {
    final Radio187105 owner;

    Radio187105$18(Radio187105 radio187105main) {
        owner = radio187105main;
    }

    @Override
    public final void run() {
        // Shutdown dialog
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
