/*
 * Returns the result of a remote track info load to a Radio187121 activity. A loaded ShoutcastInfo
 * goes to showTrackInfo with the stored item, and an error may keep its text in lastBadHtml.
 */
package com.mivorio.dev647204.app656641;

import com.mivorio.dev647204.app656641.RemoteTrackInfoTask.PlaylistListener;

final class Radio187121ShowTrackInfoListener implements RemoteTrackInfoTask.PlaylistListener
{
	private final Radio187121 radio;
	private final AudioItem item;
	
	Radio187121ShowTrackInfoListener(Radio187121 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info)
	{
		// The item is the one captured when this listener was made, not one looked up when the
		// call arrives.
		radio.showTrackInfo(item, info);
	}
	
	/**
	 * Only codes -3 and -1 record the URL in lastBadHtml. All other codes are ignored.
	 */
	@Override
	public final void onError(String url, int statusCode)
	{
		switch (statusCode)
		{
		case -3:
		case -1:
			radio.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
