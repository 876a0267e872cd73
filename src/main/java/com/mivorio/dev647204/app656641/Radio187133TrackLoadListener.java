/*
 * Passes a remote lookup for one AudioItem to its Radio187133 owner: onLoaded hands the
 * ShoutcastInfo and item to showTrackInfo, while onError at most records the error text and never
 * touches the UI.
 */
package com.mivorio.dev647204.app656641;

final class Radio187133TrackLoadListener implements RemoteTrackInfoTask.PlaylistListener {

	final Radio187133 owner;
	final AudioItem item;
	
	Radio187133TrackLoadListener(Radio187133 owner, AudioItem item) {
		this.owner = owner;
    	this.item = item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo results) {
		owner.showTrackInfo(item, results);
	}

	@Override
	public final void onError(String error, int status) {
		// Only these error statuses keep the error text
		switch (status) {
		case -3:
		case -1:
			owner.lastBadHtml = error;
			break;
		default:
			break;
		}
	}

}
