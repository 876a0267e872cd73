/*
 * Fills the activity's track-info fields for one AudioItem, taking title and description from the
 * item and artist, album and year from the result, or empty strings when the result is null. It
 * then refreshes the views, marks track info as showing and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187128$16 implements TrackInfoListener {
	private final AudioItem item;
	private final Radio187128 activity;

	Radio187128$16(Radio187128 radio, AudioItem audioItem) {
		this.activity = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.hideRefreshProgress();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshPlaylistView();
		activity.showingTrackInfo = true;
		activity.updatePlaybackUi();
		activity.showDialog(2);
	}
}
