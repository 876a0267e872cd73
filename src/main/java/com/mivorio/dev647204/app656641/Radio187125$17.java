/*
 * Shows dialog 2 for an item that has no lookup data. The title and description come from the
 * item, and every other track-info field is blanked first.
 */
package com.mivorio.dev647204.app656641;

final class Radio187125$17 implements Runnable {
	final Radio187125 radio;
	final AudioItem item;

	Radio187125$17(Radio187125 radio, AudioItem art) {
		this.radio = radio;
		this.item = art;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.hideRefreshProgress();
		this.radio.updatePlaybackUi();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		this.radio.refreshPlaylistView();
		radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
