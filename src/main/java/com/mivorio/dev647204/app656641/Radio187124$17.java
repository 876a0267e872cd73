/*
 * Shows the track-info dialog for the captured item with no tag data: artist, album, year and
 * shoutcast text are blanked, while title and description come from the item. Unlike
 * Radio187124$16, it refreshes the playback UI before assigning these fields.
 */
package com.mivorio.dev647204.app656641;

final class Radio187124$17 implements Runnable
{

	final Radio187124 radio;
	final AudioItem item;
	
	Radio187124$17(final Radio187124 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.updatePlaybackUi();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshPlaylist();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
