package com.mivorio.dev647204.app656641;

final class RemoteTrackListener implements RemoteTrackLoader.Listener {
	final Radio187110 owner;
	final AudioItem item;
	
	RemoteTrackListener(Radio187110 outer, AudioItem trackItem) {
		owner = outer;
		item = trackItem;
	}
	
	@Override
	public final void onStatus(final String baseUrl, final int resultType) {
		// Only result types -3 and -1 record the base URL on the owner; all others are ignored.
		switch (resultType) {
			case -3:
			case -1:
				
				owner.lastResultUrl = baseUrl;
				break;
			default:
				break;
		}
	}

	@Override
	public final void onLoaded(final LoadResult result) {
		owner.onRemoteTrackLoaded(item, result);
	}
}
