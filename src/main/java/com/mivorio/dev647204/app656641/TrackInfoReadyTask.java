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
		owner.clearTrackInfoRequest();
		owner.refreshTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoDetails = "";
		owner.trackInfoExtra = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.trackInfoDialogOpen = true;
		owner.showDialog(2);
	}
}
