/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187136$18 implements Runnable {

	final Radio187136 radio;
    
    Radio187136$18(final Radio187136 radio) {
    	 
		this.radio = radio;
	}
    
     @Override
     public final void run() {
  	 
	 	radio.removeDialog(3);
	 		    	 
	 	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
