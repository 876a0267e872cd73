package com.mivorio.dev647204.app656641;

/**
 * Forwards a load result for item to owner.
 */
final class ShowTrackInfoListener implements DataCallbacks.Listener {

	final Radio187099 owner;
	final AudioItem item;

	ShowTrackInfoListener(Radio187099 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoad(LoadResult loadResult) {
		Radio187099.access$2800(owner, item, loadResult);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message in lastErrorMessage. Other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			owner.lastErrorMessage = message;
			break;
		default:
			break;
		}
	}

}
