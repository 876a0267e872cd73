package com.mivorio.dev647204.app656641;

/**
 * Forwards a load result for item to owner.
 */
final class ShowTrackInfoListener implements RemoteTrackInfoTask.PlaylistListener {

	final Radio187099 owner;
	final AudioItem item;

	ShowTrackInfoListener(Radio187099 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo loadResult) {
		owner.showTrackInfoDialog(item, loadResult);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = message;
			break;
		default:
			break;
		}
	}

}
