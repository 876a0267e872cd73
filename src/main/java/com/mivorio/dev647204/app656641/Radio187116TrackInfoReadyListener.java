/*
 * Fills the radio's track-info fields from the audio item and the received info, removes dialog 3,
 * refreshes the views and calls showDialog(2).
 */
package com.mivorio.dev647204.app656641;

final class Radio187116TrackInfoReadyListener implements TrackInfoListener
{
	Radio187116TrackInfoReadyListener(Radio187116 r, AudioItem i)
	{
		radio = r;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year left blank.
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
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
		radio.updateNowPlaying();
		radio.showDialog(2);
	}
	
	final Radio187116 radio;
	final AudioItem item;

}
