/*
 * Fills the Radio187096 owner's track fields for an audio item and opens dialog 2. Title and
 * description come from the item; artist, album and year come from the TrackInfo, or are blank
 * when it is null. The adapter is refreshed before the now-playing UI update.
 */
package com.mivorio.dev647204.app656641;

class Radio187096TrackInfoCallback
	implements TrackInfoListener
{
	final Radio187096 owner;
	final AudioItem audioItem;
	Radio187096TrackInfoCallback(Radio187096 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		owner.trackTitle = audioItem.title;
		if(trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = audioItem.description;
		owner.refreshAdapter();
		owner.showingTrackInfo = true;
		owner.updateNowPlayingUi();
		owner.showDialog(2);
	}
}
