/*
 * Removes dialog 3 on the Radio187124 screen and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187124$18 implements Runnable
{

	final Radio187124 radio;
	
	Radio187124$18(final Radio187124 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
