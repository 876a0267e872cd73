/*
 * Receives fetched track info for one item and copies it into Radio187134's track-info fields,
 * keeping the item's own title and description and clearing the shoutcast text, then refreshes the
 * adapter and now-playing view and shows dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187134TrackInfoLoadListener implements TrackInfoListener {
	final Radio187134 radio;
	final AudioItem item;
	
	Radio187134TrackInfoLoadListener(Radio187134 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override public final void onTrackInfo(TrackInfo i) {
		radio.removeDialog(3);
		radio.hideProgressIndicator();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (i != null) {
			radio.trackInfoArtist = i.artist;
			radio.trackInfoAlbum = i.album;
			radio.trackInfoYear = i.year;
		}
    	else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
    	}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshAdapter();
		radio.showingTrackInfo = true;
		radio.updateNowPlayingUi();
		radio.showDialog(2);
	}
}
