/*
 * Shows the track info dialog for one item without lookup data: the progress dialog goes, artist,
 * album, year and shoutcast are blanked, and title and description come from the item.
 */
package com.mivorio.dev647204.app656641;

final class Radio187100$17 implements Runnable {
	final Radio187100 outer;
	final AudioItem item;

	Radio187100$17(Radio187100 aThis, AudioItem audioItem) {
		outer = aThis;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Remove the progress dialog
		outer.removeDialog(3);
		outer.hideRefreshProgress();
		outer.refreshPlaybackUi();
		outer.mTrackInfoTitle = item.title;
		outer.mTrackInfoArtist = "";
		outer.mTrackInfoAlbum = "";
		outer.mTrackInfoYear = "";
		outer.mTrackInfoShoutcast = "";
		outer.mTrackInfoDescription = item.description;
		outer.updateAdapter();
		outer.mShowingTrackInfo = true;
		// Replace the wait dialog with the track info dialog
		outer.showDialog(2);
	}
}
