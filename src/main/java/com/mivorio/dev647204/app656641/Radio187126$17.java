/*
 * Shows dialog 2 after removing dialog 3 and the refresh progress. Only the item's title and
 * description are filled in, and the artist, album, year and shoutcast fields are blanked.
 */
package com.mivorio.dev647204.app656641;

final class Radio187126$17 implements Runnable {
	final Radio187126 radio;
	final AudioItem item;
	
	Radio187126$17(Radio187126 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.updatePlaybackUi();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.refreshList();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
