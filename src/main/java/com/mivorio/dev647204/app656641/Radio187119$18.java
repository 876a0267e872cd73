/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187119$18 implements Runnable {

	final Radio187119 owner;

	Radio187119$18(Radio187119 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
