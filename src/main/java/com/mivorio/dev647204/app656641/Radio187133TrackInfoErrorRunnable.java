/*
 * Runnable for a Radio187133 screen when track info cannot be fetched: removes dialog 3 and shows
 * a long error toast.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187133TrackInfoErrorRunnable implements Runnable {
	
	final Radio187133 owner;
	
	Radio187133TrackInfoErrorRunnable(Radio187133 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

}
