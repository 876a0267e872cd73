/*
 * Listener for a remote track-info lookup on one audio item: a loaded result is passed to the
 * radio's track-info display, and error codes -3 or -1 store the returned HTML.
 */
package com.mivorio.dev647204.app656641;

final class Radio187136$15 implements RemoteTrackInfoTask.PlaylistListener {

	final Radio187136 radio;
    final /* synthetic */ AudioItem item;
    
    Radio187136$15(final Radio187136 radio, final AudioItem item) {
        	
		this.radio = radio;
    	
        this.item = item;
    }

	@Override
	public final void onLoaded(ShoutcastInfo songInfo) {
		
		radio.showTrackInfo(item, songInfo);
	}

	@Override
	public final void onError(String htmlText, int errorCode) {
    	// Any other error code is ignored and leaves lastBadHtml as it was.
    	switch (errorCode) {
    	case -3:
    	case -1:
    		// Remember the returned html text
    		//
    		radio.lastBadHtml = htmlText;
    		break;
    	}
	}
}
