/*
 * Shows Radio187104's track-info dialog using only the stored AudioItem's title and description,
 * with the artist, album, year and Shoutcast fields blanked.
 */
package com.mivorio.dev647204.app656641;

final class RadioTrackUpdateTask implements Runnable {
	final Radio187104 radio;
	final AudioItem item;
	
	RadioTrackUpdateTask(Radio187104 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		// Unlike the TrackInfo callback, this refreshes the now-playing UI before the track fields
		// are set.
		radio.updateNowPlayingUi();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshPlaylistView();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
