/*
 * Shows track info for an AudioItem using only its title and description, with the other fields
 * cleared. It first dismisses dialog 3 and hides the refresh progress, and finally shows dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class ShowTrackInfoTask implements Runnable {

	final Radio187099 owner;
	final AudioItem item;

	ShowTrackInfoTask(Radio187099 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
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
