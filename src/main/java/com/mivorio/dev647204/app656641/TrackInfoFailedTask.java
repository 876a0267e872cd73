/*
 * Runnable that removes dialog 3 from the owning Radio187110 and shows a long toast saying track
 * info could not be obtained.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Radio187110 owner;
	
	TrackInfoFailedTask(Radio187110 outer) {
		owner = outer;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
