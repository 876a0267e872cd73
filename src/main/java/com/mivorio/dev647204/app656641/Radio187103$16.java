/*
 * Receives track details for one audio item, fills the activity's track-info fields from the item
 * and the result, and then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187103$16 implements TrackInfoListener {
	final Radio187103 radio;
	
	final AudioItem item;
	
	Radio187103$16(final Radio187103 radio, final AudioItem item) {
		this.radio = radio;
		
		this.item = item;
		
		
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev647204.app656641.TrackInfoListener#onTrackInfo(com.mivorio.dev647204.app656641.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		
		Radio187103.access$4900(this.radio);
		
		this.radio.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with empty artist, album and year; the title and
		// description always come from the item.
		if (trackInfo == null) {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		else {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		
		Radio187103.access$4700(this.radio);
		this.radio.showingTrackInfo = true;
		
		Radio187103.access$5100(this.radio);
		this.radio.showDialog(2);
	}
}
