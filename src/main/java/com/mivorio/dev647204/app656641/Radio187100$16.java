package com.mivorio.dev647204.app656641;

final class Radio187100$16 implements TrackInfoListener {
	final Radio187100 outer;
	final AudioItem item;

	Radio187100$16(Radio187100 aThis, AudioItem audioItem) {
		outer = aThis;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo i) {
		// Remove the progress dialog
		outer.removeDialog(3);
		// The HTTP handler stays off while the fields are filled. It is reactivated only after the
		// description is displayed.
		outer.hideRefreshProgress();
		// The title and description always come from the item. Only artist, album and year come
		// from the lookup.
		outer.mTrackInfoTitle = item.title;
		if (i != null) {
			outer.mTrackInfoArtist = i.artist;
			outer.mTrackInfoAlbum = i.album;
			outer.mTrackInfoYear = i.year;
		} else {
			// Just blank if no further info found
			outer.mTrackInfoArtist = "";
			outer.mTrackInfoAlbum = "";
			outer.mTrackInfoYear = "";
		}
		outer.mTrackInfoShoutcast = "";
		outer.mTrackInfoDescription = item.description;
		outer.updateAdapter();
		outer.mShowingTrackInfo = true;
		outer.refreshPlaybackUi();
		// Replace the wait dialog with the track info dialog
		outer.showDialog(2);
	}
}
