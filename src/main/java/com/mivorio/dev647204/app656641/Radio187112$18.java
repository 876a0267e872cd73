package com.mivorio.dev647204.app656641;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be fetched.
 */
final class Radio187112$18 implements Runnable
{
	/** Outer enclosing instance */
	final Radio187112 radio;

	Radio187112$18(final Radio187112 outerRadio) {
		this.radio = outerRadio;
	}

	@Override
	public final void run() {
		// Removes dialog 3, changes no track fields and shows no dialog.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
