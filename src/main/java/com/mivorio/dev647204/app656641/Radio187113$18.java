/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info could
 * not be fetched.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187113$18
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio187113$18(Radio187113 radio187113)
    {
        radio = radio187113;
    }

    final Radio187113 radio;
}
