/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187125$18 implements Runnable {
	final Radio187125 radio;

	Radio187125$18(Radio187125 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
