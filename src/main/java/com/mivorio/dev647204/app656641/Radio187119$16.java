/*
 * Fills the owner's track-info fields from the result, using empty artist, album and year when the
 * result is null, then removes dialog 3, refreshes the list and playback UI, and shows dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187119$16 implements TrackInfoListener {

	final Radio187119 owner;
	final AudioItem item;

	Radio187119$16(Radio187119 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.hideProgressIndicator();
		owner.trackInfoTitle = item.title;
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackList();
		owner.showingTrackInfo = true;
		owner.refreshPlaybackUi();
		owner.showDialog(2);
	}

}
