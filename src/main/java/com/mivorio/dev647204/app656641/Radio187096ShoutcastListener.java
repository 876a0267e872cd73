/*
 * Passes the result of a remote track info lookup for one audio item back to its Radio187096
 * owner. Loaded info goes to showTrackInfo; for error statuses -3 and -1 the HTML is kept in
 * lastBadHtml, and other errors are ignored.
 */
package com.mivorio.dev647204.app656641;

class Radio187096ShoutcastListener
	implements RemoteTrackInfoTask .PlaylistListener
{
	final Radio187096 owner;
	final AudioItem audioItem;
	Radio187096ShoutcastListener(Radio187096 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}
	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo)
	{
		owner.showTrackInfo(audioItem, shoutcastInfo);
	}
	@Override
	public final void onError(String html, int status)
	{
		switch(status)
		{
	        case -3: 
	        case -1:
	        {
	        	owner.lastBadHtml = html;
	        	break;
	        }
	        default: break;
		}
	}
}
