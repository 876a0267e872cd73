/*
 * Shows an item's track info with no lookup data. It clears dialog 3 and the spinner and fills
 * only the title and description, leaving the other fields blank. Unlike the load listener, it
 * updates the player UI before showingTrackInfo is set.
 */
package com.mivorio.dev647204.app656641;

final class RefreshTrackInfoRunnable implements Runnable {

	final Radio187133 owner;
	final AudioItem item;
	
	RefreshTrackInfoRunnable(Radio187133 owner, AudioItem item) {
		this.owner = owner;
    	this.item = item;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
		owner.hideRefreshSpinner();
		owner.updatePlayerUi();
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
