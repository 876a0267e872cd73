/*
 * Follows the same display path as the TrackInfo listener but with no metadata: only the item's
 * title and description are kept, the other fields are emptied, and then dialog 2 opens.
 */
package com.mivorio.dev647204.app656641;

final class Radio187119$17 implements Runnable {

	final Radio187119 owner;
	final AudioItem item;

	Radio187119$17(Radio187119 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideProgressIndicator();
		owner.refreshPlaybackUi();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
