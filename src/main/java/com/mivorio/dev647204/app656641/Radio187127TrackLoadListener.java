/*
 * Handles the result of a remote track-info lookup for one item: a result goes to the activity's
 * showTrackInfo together with that item.
 */
package com.mivorio.dev647204.app656641;

final class Radio187127TrackLoadListener implements RemoteTrackInfoTask.PlaylistListener
{
	final Radio187127 outer;
	final AudioItem item;

	Radio187127TrackLoadListener(Radio187127 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo result)
	{
		outer.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String message, int errId)
	{
		switch(errId)
		{
		// Error codes -3 and -1 keep the message in lastBadHtml; every other code is dropped.
		case -3: case -1: outer.lastBadHtml = message; break;
		default: break;
		}
	}
}
