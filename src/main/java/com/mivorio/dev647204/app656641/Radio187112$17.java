package com.mivorio.dev647204.app656641;

/**
 * Shows the track info dialog with only the audio item's own details.
 */
final class Radio187112$17 implements Runnable
{
	/** Outer enclosing instance */
	final Radio187112 radio;
	/** Audio item used in track info */
	final AudioItem item;

	Radio187112$17(final Radio187112 outerRadio, final AudioItem audioItem) {
		this.radio = outerRadio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.refreshNowPlayingUi();
		// Artist, album, year and Shoutcast are always blanked, since only the item's title and
		// description are used here.
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.refreshPlaylistAdapter();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
