/*
 * Shows the track info dialog using only the item's title and description, with artist, album,
 * year and shoutcast blanked, after closing dialog 3 and the refresh indicator and refreshing the
 * list.
 */
package com.mivorio.dev647204.app656641;

final class Radio187122$17 implements Runnable {

	final Radio187122 activity;
	final AudioItem item;

	Radio187122$17(Radio187122 radio, AudioItem audioItem) {
		activity = radio;
		item = audioItem;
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
		
		activity.refreshList();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
