/*
 * Callback for a finished track tag lookup. It closes dialog 3 and the refresh indicator, then
 * fills the activity's track info fields: title and description come from the audio item, and
 * artist, album and year from the result. It clears the shoutcast text, refreshes the list and
 * playback UI, and then opens dialog 2.
 */
package com.mivorio.dev647204.app656641;

/**
 * Fills the track info fields, using blanks instead of nulls when no tag data came back.
 */
final class Radio187122$16 implements TrackInfoListener {

	final Radio187122 activity;
	final AudioItem item;

	Radio187122$16(Radio187122 radio, AudioItem audioItem) {
		activity = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);

		activity.hideRefreshProgress();
		
		activity.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year; 
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = ""; 
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.refreshList();

		activity.showingTrackInfo = true;
		activity.updatePlaybackUi();
		
		activity.showDialog(2);
	}
}
