/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187126$18 implements Runnable {
	
	final Radio187126 radio;
	
	Radio187126$18(Radio187126 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
