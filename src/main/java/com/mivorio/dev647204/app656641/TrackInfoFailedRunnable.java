/*
 * When run, removes dialog 3 from the radio and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	private final Radio187121 radio;
	
	TrackInfoFailedRunnable(Radio187121 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
