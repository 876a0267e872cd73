/*
 * Passes the result of a remote track-info request for one audio item back to the radio screen; on
 * error, only codes -3 and -1 keep the page text in lastBadHtml.
 */
package com.mivorio.dev647204.app656641;

final class Radio187125$15 implements RemoteTrackInfoTask.PlaylistListener {
	final Radio187125 radio;
	final AudioItem item;

	Radio187125$15(Radio187125 radio, AudioItem art) {
		this.radio = radio;
		this.item = art;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(this.item, shoutcastInfo);
	}

	@Override
	public final void onError(String pageContents, int responseCode) {
		switch (responseCode) {
		case -3:
		case -1:
			radio.lastBadHtml = pageContents;
			break;
		}
	}
}
