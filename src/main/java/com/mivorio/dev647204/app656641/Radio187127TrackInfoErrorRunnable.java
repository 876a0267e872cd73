/*
 * Dismisses the activity's dialog 3 and shows a long toast saying that track information could not
 * be fetched.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187127TrackInfoErrorRunnable implements Runnable
{
	final Radio187127 outer;

	Radio187127TrackInfoErrorRunnable(Radio187127 outer)
	{
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		
		// Show a toast
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
