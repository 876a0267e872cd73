/*
 * Listener that fills Radio187104's track-info fields from the looked-up TrackInfo and the stored
 * AudioItem, then replaces the busy dialog with the track-info dialog.
 */
package com.mivorio.dev647204.app656641;

final class Radio187104TrackInfoCallback implements TrackInfoListener {
	final Radio187104 radio;
	final AudioItem item;
	
	Radio187104TrackInfoCallback(Radio187104 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so values from a previous track do not stay
		// on screen.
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
		radio.refreshPlaylistView();
		radio.showingTrackInfo = true;
		radio.updateNowPlayingUi();
		radio.showDialog(2);
	}
}
