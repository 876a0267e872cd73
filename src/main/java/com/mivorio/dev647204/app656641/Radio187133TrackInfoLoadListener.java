/*
 * Handles a finished track-info lookup for one AudioItem. It fills the owner's track-info fields
 * from the item's title and description and the lookup's artist, album and year, blanking those
 * three when info is null. It then refreshes the list and UI and opens dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187133TrackInfoLoadListener implements TrackInfoListener {
	
	final Radio187133 owner;
	final AudioItem item;
	
	Radio187133TrackInfoLoadListener(Radio187133 owner, AudioItem item) {
		this.owner = owner;
    	this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.hideRefreshSpinner();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";			
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.updatePlayerUi();
		owner.showDialog(2);
	}

}
