/*
 * Shows dialog 2 for one audio item using only the item's title and description, with artist,
 * album, year and shoutcast fields set to empty strings.
 */
package com.mivorio.dev647204.app656641;

final class Radio187136$17 implements Runnable {

	final Radio187136 radio;
    final /* synthetic */ AudioItem item;
    
    Radio187136$17(final Radio187136 radio, final AudioItem item) {
    	
            this.radio = radio;

            this.item = item;
    }
    
     @Override
     public final void run() {
    	 
 		radio.removeDialog(3);
 		
 		radio.clearTrackInfo();
 		
 		// Here the dialog is prepared before the fields are set, the reverse of the order used by
 		// the track-info listener.
 		radio.prepareTrackInfoDialog();
 		
 		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
 		
 		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
    }
}
