package com.mivorio.dev647204.app656641;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Radio187110 owner;
	final AudioItem item;
	
	TrackInfoReadyListener(Radio187110 outer, AudioItem trackItem) {
		owner = outer;
		item = trackItem;
	}
	
	@Override
	public final void onTrackInfoReady(final TrackInfo info) {
		// Removes dialog 3 and fills every track field before showDialog(2). Null info leaves
		// artist, album and details blank.
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoDetails = info.details;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoDetails = "";
		}
		owner.trackInfoExtra = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.trackInfoDialogOpen = true;
		owner.refreshTrackInfo();
		owner.showDialog(2);
	}
}
