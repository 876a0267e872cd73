/*
 * Removes dialog 3 from the owning activity, then shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187111TrackInfoErrorRunnable implements Runnable {
    final Radio187111 owner;

    Radio187111TrackInfoErrorRunnable(final Radio187111 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
