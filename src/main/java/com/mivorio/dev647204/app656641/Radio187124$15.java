/*
 * Passes a remote track-info result for the captured AudioItem to the Radio187124 screen, and on
 * error keeps the message only for codes -3 and -1.
 */
package com.mivorio.dev647204.app656641;

final class Radio187124$15 implements RemoteTrackInfoTask.PlaylistListener
{
	final Radio187124 radio;
	final AudioItem item;
	
	Radio187124$15(final Radio187124 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String msg, int code)
	{
		switch (code)
		{
		case -3:
		case -1:
			radio.lastBadHtml = msg;
			break;
		}
	}
}
