/*
 * Receives looked-up track info for one audio item, rewrites the radio's track-info fields from
 * it, refreshes the views and then shows dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187136$16 implements TrackInfoListener {

	final Radio187136 radio;
    final /* synthetic */ AudioItem item;
    
    Radio187136$16(final Radio187136 radio, final AudioItem item) {
        	
		this.radio = radio;
    	
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		radio.removeDialog(3);
		
		// Fields are cleared before being refilled so nothing from an earlier track remains; title
		// and description always come from the item, not the lookup.
		radio.clearTrackInfo();
		
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		
		radio.showingTrackInfo = true;
		
		// Create or fill the dialog with the retrieved track info
		//
	    radio.prepareTrackInfoDialog();
	    
		// Display the track info dialog
		//
		radio.showDialog(2);
	}

}
