/*
 * Takes the tags read for one track and copies them, with the track's title and description, into
 * the outer screen's track-info fields, then refreshes its playlist and playback views and shows
 * dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187127TrackInfoCallback implements TrackInfoListener
{
	final Radio187127 outer;
	final AudioItem item;

	Radio187127TrackInfoCallback(Radio187127 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);

        outer.hideRefreshProgress();
		outer.trackInfoTitle = item.title;
		
        // A null result blanks artist, album and year, so values from an earlier track are never
        // shown with this one.
        if(null != trackInfo)
        {
    		outer.trackInfoArtist = trackInfo.artist;
    		outer.trackInfoAlbum = trackInfo.album;
    		outer.trackInfoYear = trackInfo.year;
        }
        else
        {
    		outer.trackInfoArtist = "";
    		outer.trackInfoAlbum = "";
    		outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        
		outer.trackInfoDescription = item.description;
		
		outer.refreshPlaylistView();
		outer.showingTrackInfo = true;
		outer.updatePlaybackUi();

		outer.showDialog(2);
	}			
}
