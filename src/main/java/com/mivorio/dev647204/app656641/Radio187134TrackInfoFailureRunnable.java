/*
 * Removes dialog 3 on Radio187134 and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187134TrackInfoFailureRunnable implements Runnable {
	final Radio187134 radio;
	
	Radio187134TrackInfoFailureRunnable(Radio187134 r) {
		radio = r;
	}
	
	@Override public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
