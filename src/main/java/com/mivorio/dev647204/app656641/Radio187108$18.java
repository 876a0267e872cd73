/*
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187108$18
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Radio187108$18(Radio187108 radio187108)
    {
        owner = radio187108;
    }

    final Radio187108 owner;
}
