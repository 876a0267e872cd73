/*
 * Receives the outcome of a track-info fetch for one AudioItem. On success it hands the Shoutcast
 * info to radio.showTrackInfo. On error it keeps the returned html in lastBadHtml only for codes
 * -3 and -1.
 */
package com.mivorio.dev647204.app656641;

final class Radio187126$15 implements RemoteTrackInfoTask.PlaylistListener {
	final Radio187126 radio;
	final AudioItem item;
	
	Radio187126$15(Radio187126 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onError(String html, int misc) {
		switch (misc) {
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
