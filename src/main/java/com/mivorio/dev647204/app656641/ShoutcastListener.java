/*
 * Hands loaded Shoutcast info to the radio's showTrackInfo for the item and keeps error text on
 * the radio.
 */
package com.mivorio.dev647204.app656641;

final class ShoutcastListener implements RemoteTrackInfoTask.PlaylistListener
{
	ShoutcastListener(Radio187116 r, AudioItem i)
	{
		radio = r;
		item = i;
	}

	@Override
	public final void onError(String s, int status)
	{
		// Case -3 falls through to -1; other statuses are ignored.
		switch (status)
		{
		case -3: 
		case -1: radio.lastErrorHtml = s;
		}
	}

	@Override
	public final void onLoaded(ShoutcastInfo info)
	{
		radio.showTrackInfo(item, info);
	}
	
	final Radio187116 radio;
	final AudioItem item;
}
