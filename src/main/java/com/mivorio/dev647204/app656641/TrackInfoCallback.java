/*
 * Handles a track-info result for an AudioItem: takes the artist, album and year from the
 * TrackInfo, or blanks them when it is null. It keeps the item's title and description, blanks the
 * shoutcast field, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class TrackInfoCallback implements TrackInfoListener {

	final Radio187097 radio;

	final AudioItem   item;

	TrackInfoCallback(Radio187097 radio, AudioItem item) {

		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		this.radio.removeDialog(3);

		this.radio.hideRefreshProgress();

		this.radio.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with empty strings rather than nulls in these
		// three fields.
		if (info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshPlaylistAdapter();

		this.radio.trackInfoShowing = true;
		this.radio.updateNowPlayingUi();
		this.radio.showDialog(2);
	}
}
