/*
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187118$18 implements Runnable
{
    final Radio187118 radio;

    Radio187118$18(Radio187118 radio)
    {
        this.radio = radio;
    }

    @Override
	public final void run()
    {
        radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
