/*
 * Receives track info for one item, copies it onto the radio's trackInfo fields, closes dialog 3,
 * refreshes the playlist and playback views, and opens dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class TrackInfoLoadedListener implements TrackInfoListener {

	private final Radio187121 radio;
	private final AudioItem item;
	
	TrackInfoLoadedListener(Radio187121 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.hideProgressAction();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.refreshPlaylistView();
		radio.showingTrackInfo = true;
		radio.updatePlaybackUi();
		radio.showDialog(2);
	}
}
