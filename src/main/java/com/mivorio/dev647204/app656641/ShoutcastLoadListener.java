/*
 * Forwards loaded shoutcast info for the item to Radio187134.showTrackInfo and keeps some error
 * text on the radio.
 */
package com.mivorio.dev647204.app656641;

final class ShoutcastLoadListener implements RemoteTrackInfoTask.PlaylistListener {
	final Radio187134 radio;
	final AudioItem item;
	
	ShoutcastLoadListener(Radio187134 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override public final void onLoaded(ShoutcastInfo w) {
		radio.showTrackInfo(item, w);
	}

	@Override public final void onError(String w, int code) {
		// Only codes -3 and -1 store the error text in lastErrorHtml; any other code is ignored.
		switch (code) {
		case -3:
		case -1:
			radio.lastErrorHtml = w;
			break;
		}
	}
}
