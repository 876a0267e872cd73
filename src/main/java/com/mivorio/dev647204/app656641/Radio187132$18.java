/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187132$18 implements Runnable {
	final Radio187132 outer;

	Radio187132$18(final Radio187132 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
       	outer.removeDialog(3);
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
