/*
 * Shows an item's own title and description in place of fetched track info: it dismisses dialog 3,
 * hides refresh progress and updates the playback UI before opening dialog 2.
 */
package com.mivorio.dev647204.app656641;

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

        outer.hideRefreshProgress();
    	outer.updatePlaybackUi();
		
		// The other fields are blanked so values from an earlier track do not show next to this
		// item's title.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		
		outer.trackInfoDescription = item.description;
		
		outer.refreshPlaylistView();

		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
}
