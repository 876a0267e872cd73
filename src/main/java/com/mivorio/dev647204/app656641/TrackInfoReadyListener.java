/*
 * When track info arrives, fills the owner's track-info fields from the captured item and the
 * info, using empty artist, album and year when info is null, then refreshes the list, marks track
 * info as shown, updates the playback UI and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev647204.app656641;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Radio187110 owner;
	final AudioItem item;
	
	TrackInfoReadyListener(Radio187110 outer, AudioItem trackItem) {
		owner = outer;
		item = trackItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.hideRefreshProgress();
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
		owner.updatePlaybackUi();
		owner.showDialog(2);
	}
}
