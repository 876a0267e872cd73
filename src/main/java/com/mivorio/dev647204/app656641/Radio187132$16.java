/*
 * Fills the outer object's track-info fields for one AudioItem from the received info, then
 * refreshes the list and the now-playing UI and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187132$16 implements TrackInfoListener {
	final Radio187132 outer;
	final AudioItem item;

	Radio187132$16(final Radio187132 radio187132, final AudioItem item) {
		this.outer = radio187132;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
        outer.hideRefreshProgress();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
        	outer.trackInfoArtist = trackInfo.artist;
        	outer.trackInfoAlbum = trackInfo.album;
        	outer.trackInfoYear = trackInfo.year;
        } else {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }
        // The Shoutcast text is always cleared on this path, and the title and description always
        // come from the item itself.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshList();
        outer.showingTrackInfo = true;
        outer.updateNowPlayingUi();
        outer.showDialog(2);
	}
}
