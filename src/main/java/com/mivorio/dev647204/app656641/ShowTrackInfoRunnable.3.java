package com.mivorio.dev647204.app656641;

final class ShowTrackInfoRunnable implements Runnable {
	private final Radio187121 radio;
	private final AudioItem item;
	
	ShowTrackInfoRunnable(Radio187121 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Shows only the item's title and description, with every other track field blank.
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.updateTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.prepareTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
