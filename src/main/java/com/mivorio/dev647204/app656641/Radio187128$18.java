/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187128$18 implements Runnable {
	final Radio187128 radio;

	Radio187128$18(Radio187128 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
