package com.mivorio.dev647204.app656641;

final class Radio187132$17 implements Runnable {
	final Radio187132 outer;
	final AudioItem item;

	Radio187132$17(final Radio187132 Radio187132, final AudioItem item) {
		this.outer = Radio187132;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
        Radio187132.clearTrackInfoState(outer);
        // Unlike the TrackInfoListener path, the dialog is prepared before the fields are filled
        // here. Artist, album, year and shoutcast are always empty.
        Radio187132.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio187132.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
