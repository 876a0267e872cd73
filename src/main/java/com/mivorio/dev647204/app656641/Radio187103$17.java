/*
 * Shows the track-info dialog for one item with only its title and description, leaving the
 * artist, album, year and Shoutcast fields empty.
 */
package com.mivorio.dev647204.app656641;

final class Radio187103$17 implements Runnable {
	final Radio187103 radio;
	
	final AudioItem item;
	
	Radio187103$17(final Radio187103 radio, final AudioItem item) {
		this.radio = radio;
		
		this.item = item;
		
		
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		
		Radio187103.access$4900(this.radio);
		// Unlike the TrackInfoListener path, access$5100 runs here before the fields are filled
		// rather than after.
		Radio187103.access$5100(this.radio);
		
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		
		Radio187103.access$4700(this.radio);
		this.radio.showingTrackInfo = true;
		
		this.radio.showDialog(2);
	}
}
