/*
 * Runnable that opens the track-info dialog for one track with only its title and description,
 * blanking the other fields, just as the TrackInfo callback does for null info.
 */
package com.mivorio.dev647204.app656641;

final class Radio187098$17 implements Runnable {
	final AudioItem track;
	final Radio187098 radio;

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideProgressIndicator();
		radio.updatePlaybackUi();
		radio.trackInfoTitle = track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		radio.refreshList();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	Radio187098$17(final Radio187098 radio, final AudioItem track) {
		this.radio = radio;
		this.track = track;
	}
}
