/*
 * Opens track info dialog 2 for an audio item using only its title and description. Before that it
 * removes dialog 3, hides the refresh progress, updates the now-playing UI, blanks the other
 * fields and refreshes the adapter.
 */
package com.mivorio.dev647204.app656641;

class Radio187096ShowInfoRunnable
	implements Runnable
{
	final Radio187096 owner;
	final AudioItem audioItem;
	Radio187096ShowInfoRunnable(Radio187096 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}
	public final void run()
	{
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		owner.updateNowPlayingUi();
		owner.trackTitle = audioItem.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = audioItem.description;
		owner.refreshAdapter();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
