/*
 * Listener tied to one track: on success it passes the Shoutcast info to the radio for display,
 * and on error codes -1 or -3 it keeps the error text in lastBadHtml, ignoring other codes.
 */
package com.mivorio.dev647204.app656641;

final class Radio187098$15 implements RemoteTrackInfoTask.PlaylistListener {
	final AudioItem	track;
	final Radio187098	radio;
	
	Radio187098$15(final Radio187098 radio, final AudioItem track) {
		this.radio = radio;
		this.track = track;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo shoutcast) {
		radio.showTrackInfo(track, shoutcast);
	}
	
	@Override
	public final void onError(final String error, final int errorCode) {
		switch(errorCode) {
			case -3:
			case -1: {
				radio.lastBadHtml = error;
				break;
			}
			default:
				break;
		}
	}
}
