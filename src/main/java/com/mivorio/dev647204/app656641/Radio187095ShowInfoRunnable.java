/*
 * Opens track info dialog 2 for an audio item using only its title and description. Before that it
 * removes dialog 3, hides the spinner, refreshes the playback UI, blanks the other fields and
 * updates the adapter.
 */
package com.mivorio.dev647204.app656641;

class Radio187095ShowInfoRunnable
	implements Runnable
{
	final Radio187095 owner;
	final AudioItem audioItem;
	Radio187095ShowInfoRunnable(Radio187095 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}
	public final void run()
	{
		owner.removeDialog(3);
		owner.hideRefreshSpinner();
		owner.refreshPlaybackUi();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.updateAdapter();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
