/*
 * Shows track info for one AudioItem using only its title and description, with artist, album,
 * year and Shoutcast text all blanked, then swaps dialog 3 for dialog 2.
 */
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
        outer.hideRefreshProgress();
        // This runs before showingTrackInfo is set to true, so updateNowPlayingUi sees the flag's
        // previous value here, unlike the listener path.
        outer.updateNowPlayingUi();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshList();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
