/*
 * Removes dialog 3 and hides the refresh progress, then sets artist, album, year and Shoutcast
 * text to empty strings so none remains from an earlier track before showDialog(2).
 */
package com.mivorio.dev647204.app656641;

// Shows the track dialog with only the audio item's own title and description
final class TrackInfoFallback implements Runnable
{
	TrackInfoFallback(Radio187116 r, AudioItem i)
	{
		radio = r;
		item = i;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.updateNowPlaying();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshPlaylistView();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
	final Radio187116 radio;
	final AudioItem item;
}
