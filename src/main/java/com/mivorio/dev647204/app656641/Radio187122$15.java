package com.mivorio.dev647204.app656641;

// Listener for fetching the track info of an audio item
final class Radio187122$15 implements RemoteTrackInfoTask.PlaylistListener {
	
	final Radio187122 activity;
	final AudioItem audioItem;
	
	Radio187122$15(Radio187122 radio, AudioItem item) {
		activity = radio;
		audioItem = item;
	}
	
	// Listener for when the shoutcast info is found
	@Override
	public final void onLoaded(ShoutcastInfo info) {
		activity.showTrackInfo(audioItem, info);
	}
	
	@Override
	public final void onError(String info, int status) {
		// Only status codes -3 and -1 keep the returned text in lastHtml. Any other status
		// discards it.
		switch(status) {
		case -3:
		case -1:
			activity.lastHtml = info;
			break;
		default:
			break;
		}
	}
}
