/*
 * Fills a Radio187121 activity's track info fields from one AudioItem and opens dialog 2, after
 * closing dialog 3 and hiding progress.
 */
package com.mivorio.dev647204.app656641;

final class Radio187121ShowTrackInfoRunnable implements Runnable {
	private final Radio187121 radio;
	private final AudioItem item;
	
	Radio187121ShowTrackInfoRunnable(Radio187121 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Shows only the item's title and description, with every other track field blank.
		radio.removeDialog(3);
		radio.hideProgressAction();
		radio.updatePlaybackUi();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		// Every track field is set before refreshPlaylistView is called.
		radio.refreshPlaylistView();
		// The flag is set before dialog 2 is requested, so it is already true when showDialog
		// runs.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
