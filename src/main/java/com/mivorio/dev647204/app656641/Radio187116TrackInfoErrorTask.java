package com.mivorio.dev647204.app656641;

import android.widget.Toast;

// To be run when an error occurs while fetching track info
final class Radio187116TrackInfoErrorTask implements Runnable
{
	Radio187116TrackInfoErrorTask(Radio187116 r)
	{
		radio = r;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast so that it does not stay open.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Radio187116 radio;
}
