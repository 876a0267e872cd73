/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
    
    final Radio187115 radio;
    
    UnableToGetTrackInfoTask(Radio187115 aRadio) {
        radio = aRadio;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        // The radio is passed as the Context for the toast.
        Toast.makeText(radio, 
                       R.string.unable_to_get_track_info, 
                       Toast.LENGTH_LONG)
                       .show();
    }
    
}
