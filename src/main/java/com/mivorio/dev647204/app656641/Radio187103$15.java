/*
 * Passes a Shoutcast info lookup for one audio item back to the owning Radio187103: a successful
 * result goes, together with the item, to access$2800, while certain error codes keep the returned
 * HTML on the activity.
 */
package com.mivorio.dev647204.app656641;

final class Radio187103$15 implements ShoutcastInfoFetcher.PlaylistListener {
	final Radio187103 radio;
	
	final AudioItem item;
	
	Radio187103$15(final Radio187103 radio, final AudioItem item) {
		this.radio = radio;
		
		this.item = item;
		
		
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev647204.app656641.ShoutcastInfoFetcher.PlaylistListener#onLoaded(com.mivorio.dev647204.app656641.ShoutcastInfo)
	 */
	@Override
	public final void onLoaded(final ShoutcastInfo info) {
		Radio187103.access$2800(this.radio, this.item, info);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev647204.app656641.ShoutcastInfoFetcher.PlaylistListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(final String html, final int errorCode) {
		// Codes -3 and -1 share one branch through the fall-through and store html in lastBadHtml;
		// any other code is ignored.
		switch (errorCode) {
		case -3:
			
		case -1:
			
			this.radio.lastBadHtml = html;
			
			return;
		}
	}
}
