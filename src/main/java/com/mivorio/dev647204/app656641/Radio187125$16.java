/*
 * Handles a track-info lookup for one audio item. It closes dialog 3 and the refresh indicator,
 * fills the radio's track-info fields from the result, refreshes the playlist view and playback
 * controls, and then shows dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187125$16 implements TrackInfoListener {
	final Radio187125 radio;
	final AudioItem item;

	Radio187125$16(Radio187125 radio, AudioItem art) {
		this.radio = radio;
		this.item = art;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.hideRefreshProgress();
		this.radio.trackInfoTitle = this.item.title;
		// A null result blanks the artist, album and year but still uses the item's own title and
		// description.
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
		this.radio.refreshPlaylistView();
		radio.showingTrackInfo = true;
		this.radio.updatePlaybackUi();
		this.radio.showDialog(2);
	}
}
