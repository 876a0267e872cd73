package com.mivorio.dev647204.app656641;

/**
 * Updates the track info display once the track info is available.
 */
final class Radio187112$16 implements TrackInfoListener
{
	/** Outer enclosing instance */
	final Radio187112 radio;
	/** Audio item to get track info for */
	final AudioItem item;

	Radio187112$16(final Radio187112 outerRadio, final AudioItem audioItem) {
		this.radio = outerRadio;
		this.item = audioItem;
	}

	/**
	 * Called when the track info is loaded
	 *
	 * @param trackInfo the resulting track info or null
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.trackTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from an earlier track do not
		// remain.
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		// The Shoutcast field is always blanked on this path.
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.refreshPlaylistAdapter();
		radio.showingTrackInfo = true;
		radio.refreshNowPlayingUi();
		radio.showDialog(2);
	}
}
