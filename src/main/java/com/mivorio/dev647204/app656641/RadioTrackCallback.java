/*
 * Passes RemoteTrackInfoTask results to Radio187104: a loaded ShoutcastInfo goes to showTrackInfo
 * with the stored item.
 */
package com.mivorio.dev647204.app656641;

import com.mivorio.dev647204.app656641.RemoteTrackInfoTask.PlaylistListener;

final class RadioTrackCallback implements RemoteTrackInfoTask.PlaylistListener {
	final Radio187104 radio;
	final AudioItem item;
	
	RadioTrackCallback(Radio187104 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String htmlError, int errorCode) {
		// Only codes -3 and -1 keep the HTML in lastErrorHtml; every other code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				radio.lastErrorHtml = htmlError;
				break;
			default:
				break;
		}
	}
}
