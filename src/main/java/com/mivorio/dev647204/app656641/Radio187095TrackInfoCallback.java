/*
 * Fills the Radio187095 owner's track info fields for an audio item and opens dialog 2. Title and
 * description come from the item; artist, album and year come from the TrackInfo, or are blank
 * when it is null. The adapter is updated before the playback UI refresh.
 */
package com.mivorio.dev647204.app656641;

class Radio187095TrackInfoCallback
	implements TrackInfoListener
{
	final Radio187095 owner;
	final AudioItem audioItem;
	Radio187095TrackInfoCallback(Radio187095 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.hideRefreshSpinner();
		owner.trackInfoTitle = audioItem.title;
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.updateAdapter();
		owner.showingTrackInfo = true;
		owner.refreshPlaybackUi();
		owner.showDialog(2);
	}
}
