/*
 * Posted to Radio187104 when a track lookup fails: it removes the busy dialog and shows a long
 * error toast.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187104TrackInfoErrorTask implements Runnable {
	final Radio187104 radio;
	
	Radio187104TrackInfoErrorTask(Radio187104 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Remove busy wheel if visible
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
