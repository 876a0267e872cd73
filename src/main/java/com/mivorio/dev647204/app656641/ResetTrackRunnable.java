package com.mivorio.dev647204.app656641;

/**
 * Resets the track so that only the artist and image from the item are kept. The display is
 * refreshed before these fields are set.
 */
final class ResetTrackRunnable implements Runnable
{
	final Radio187127 outer;
	final AudioItem item;

	ResetTrackRunnable(Radio187127 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);

        Radio187127.clearTrackInfo(outer);
    	Radio187127.refreshDisplay(outer);
		
		outer.artist = item.artist;
		outer.title = "";
		outer.album = "";
		outer.genre = "";
		outer.extra = "";
		
		outer.imageUrl = item.imageUrl;
		
		Radio187127.updateTrackViews(outer);

		outer.infoLoaded = true;
		
		outer.showDialog(2);
	}
}
