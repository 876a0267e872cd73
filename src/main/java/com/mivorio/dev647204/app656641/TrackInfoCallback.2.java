package com.mivorio.dev647204.app656641;

/**
 * Fills owner's track-info fields from the lookup result, then replaces dialog 3 with dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {

	final Radio187099 owner;
	final AudioItem item;

	TrackInfoCallback(Radio187099 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Radio187099.access$4900(owner);

		owner.trackInfoTitle = item.title;
		// Without info, artist, album and year are blanked so values from the previous track do
		// not remain.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Radio187099.access$4700(owner);
		owner.showingTrackInfo = true;

		Radio187099.access$5100(owner);

		owner.showDialog(2);
	}

}
