/*
 * Removes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast,
 * using the owner as Context.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

class Radio187096UnableInfoRunnable
	implements Runnable
{
	final Radio187096 owner;
	Radio187096UnableInfoRunnable(Radio187096 owner){this.owner = owner;}
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
