package com.mivorio.dev647204.app656641;

final class TrackInfoCallback implements TrackInfoListener
{
	final Radio187127 outer;
	final AudioItem item;

	TrackInfoCallback(Radio187127 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Clears the old track info before filling it again. Artist and image always come from the
		// item; the other fields come from trackInfo, or are empty when it is null.
		outer.removeDialog(3);

        Radio187127.clearTrackInfo(outer);
		outer.artist = item.artist;
		
        if(null != trackInfo)
        {
    		outer.title = trackInfo.title;
    		outer.album = trackInfo.album;
    		outer.genre = trackInfo.genre;
        }
        else
        {
    		outer.title = "";
    		outer.album = "";
    		outer.genre = "";
        }

        outer.extra = "";
        
		outer.imageUrl = item.imageUrl;
		
		Radio187127.updateTrackViews(outer);
		// Set after the views are updated and before the display is refreshed.
		outer.infoLoaded = true;
		Radio187127.refreshDisplay(outer);

		outer.showDialog(2);
	}			
}
