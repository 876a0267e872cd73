/*
 * Dismisses dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Radio187097 radio;

  TrackInfoErrorRunnable(Radio187097 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
