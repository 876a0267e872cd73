/*
 * Fills Radio187134's track-info fields from the item alone, with title and description kept and
 * artist, album, year and shoutcast text cleared, then removes dialog 3, refreshes the adapter and
 * shows dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class EmptyTrackInfoRunnable implements Runnable {
	final Radio187134 radio;
	final AudioItem item;
	
	EmptyTrackInfoRunnable(Radio187134 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override public final void run() {
		radio.removeDialog(3);
		radio.hideProgressIndicator();
		radio.updateNowPlayingUi();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshAdapter();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
