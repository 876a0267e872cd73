/*
 * Fills the Radio187124 track-info fields when tag data arrives for the captured item, using empty
 * strings for artist, album and year when data is null. Title and description always come from the
 * item, and every field is assigned before dialog 2 is shown.
 */
package com.mivorio.dev647204.app656641;

final class Radio187124$16 implements TrackInfoListener
{
	final Radio187124 radio;
	final AudioItem item;
	
	Radio187124$16(final Radio187124 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo data)
	{
		radio.removeDialog(3);
		
		radio.hideRefreshProgress();
		
		radio.trackInfoTitle = item.title;
		
		if (data != null)
		{
			radio.trackInfoArtist = data.artist;
			radio.trackInfoAlbum = data.album;
			radio.trackInfoYear = data.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshPlaylist();
		radio.showingTrackInfo = true;
		radio.updatePlaybackUi();
		radio.showDialog(2);
	}
}
