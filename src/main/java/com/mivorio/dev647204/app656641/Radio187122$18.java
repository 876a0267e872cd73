/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187122$18 implements Runnable {

	final Radio187122 activity;

	Radio187122$18(Radio187122 radio) {
		activity = radio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
