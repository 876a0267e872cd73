/*
 * Fills the activity's track-info fields from the AudioItem alone, leaving artist, album, year and
 * Shoutcast text empty, then refreshes the views and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187128$17 implements Runnable {
	private final AudioItem item;
	private final Radio187128 activity;

	Radio187128$17(Radio187128 radio, AudioItem audioItem) {
		this.activity = radio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.hideRefreshProgress();
		activity.updatePlaybackUi();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshPlaylistView();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
