/*
 * Track-info callback for one track: it fills the radio's info fields from the TrackInfo,
 * refreshes the list and playback UI, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187098$16 implements TrackInfoListener {
	final AudioItem track;
	final Radio187098 radio;

	Radio187098$16(final Radio187098 radio, final AudioItem track) {
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.hideProgressIndicator();
		radio.trackInfoTitle = track.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings
		// instead of null; the Shoutcast field is always cleared.
		if(info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		radio.refreshList();
		radio.showingTrackInfo = true;
		radio.updatePlaybackUi();
		radio.showDialog(2);
	}
}
