/*
 * Passes a loaded ShoutcastInfo and the captured AudioItem to the activity's showTrackInfo; on
 * error, only statuses -3 and -1 keep the message, in lastHtml.
 */
package com.mivorio.dev647204.app656641;

final class Radio187128$15 implements RemoteTrackInfoTask.PlaylistListener {
	private final AudioItem item;
	private final Radio187128 radio;

	Radio187128$15(Radio187128 activity, AudioItem audioItem) {
		this.radio = activity;
		this.item = audioItem;
	}

	@Override
	public final void onError(String message, int status) {
		switch (status) {
		case -3:
		case -1:
			radio.lastHtml = message;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onLoaded(final ShoutcastInfo response) {
		radio.showTrackInfo(item, response);
	}
}
