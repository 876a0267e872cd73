/*
 * Receives a TrackInfo result for an AudioItem and copies it into the owner's track info fields,
 * clearing artist, album and year when the result is null. It then refreshes the list and the
 * playback UI, closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187099TrackInfoCallback implements TrackInfoListener {

	final Radio187099 owner;
	final AudioItem item;

	Radio187099TrackInfoCallback(Radio187099 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.hideRefreshProgress();

		owner.trackInfoTitle = item.title;
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshList();
		owner.showingTrackInfo = true;

		owner.updatePlaybackUi();

		owner.showDialog(2);
	}

}
