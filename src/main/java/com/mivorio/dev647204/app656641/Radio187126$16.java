/*
 * Runs when track info arrives for an item. It removes dialog 3 and the refresh progress, then
 * copies the item's title and description and the artist, album and year into the radio's fields,
 * using empty strings when trackInfo is null.
 */
package com.mivorio.dev647204.app656641;

final class Radio187126$16 implements TrackInfoListener {
	final Radio187126 radio;
	final AudioItem item;
	
	Radio187126$16(Radio187126 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.refreshList();
		radio.showingTrackInfo = true;

		// The list and the playback UI are refreshed before dialog 2 opens with these values.
		radio.updatePlaybackUi();
		radio.showDialog(2);
	}
}
