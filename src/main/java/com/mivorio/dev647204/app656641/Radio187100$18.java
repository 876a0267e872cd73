/*
 * Closes the outer screen's progress dialog and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187100$18 implements Runnable {
	final Radio187100 outer;

	Radio187100$18(Radio187100 aThis) {
		outer = aThis;
	}

	@Override
	public final void run() {
		// Remove the progress dialog
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
