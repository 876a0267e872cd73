/*
 * Forwards a remote track-info lookup to Radio187110: a loaded result is shown for the captured
 * item, while error result types -3 and -1 store the base URL in owner.lastBadHtml and any other
 * error type is ignored.
 */
package com.mivorio.dev647204.app656641;

final class RemoteTrackListener implements RemoteTrackInfoTask.PlaylistListener {
	final Radio187110 owner;
	final AudioItem item;
	
	RemoteTrackListener(Radio187110 outer, AudioItem trackItem) {
		owner = outer;
		item = trackItem;
	}
	
	@Override
	public final void onError(final String baseUrl, final int resultType) {
		switch (resultType) {
			case -3:
			case -1:
				
				owner.lastBadHtml = baseUrl;
				break;
			default:
				break;
		}
	}

	@Override
	public final void onLoaded(final ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}
}
