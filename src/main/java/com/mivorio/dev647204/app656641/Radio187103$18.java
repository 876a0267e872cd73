/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187103$18 implements Runnable {
	final Radio187103 radio;
	
	Radio187103$18(final Radio187103 radio) {
		this.radio = radio;
		
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
