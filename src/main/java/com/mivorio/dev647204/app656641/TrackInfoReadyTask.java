/*
 * Shows track info for the item with no lookup result: after removing dialog 3 and updating the
 * UI, it clears artist, album, year and shoutcast, keeps the item's title and description,
 * refreshes the list and shows dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class TrackInfoReadyTask implements Runnable {
	final Radio187110 owner;
	final AudioItem item;
	
	TrackInfoReadyTask(Radio187110 outer, AudioItem trackItem) {
		owner = outer;
		item = trackItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		owner.updatePlaybackUi();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
