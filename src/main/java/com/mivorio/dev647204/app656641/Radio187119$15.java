/*
 * Tied to one owner and item, it shows the loaded ShoutcastInfo for that item and keeps the error
 * text for error types -1 and -3 only.
 */
package com.mivorio.dev647204.app656641;

final class Radio187119$15 implements RemoteTrackInfoTask.PlaylistListener {

	final Radio187119 owner;
	final AudioItem item;

	Radio187119$15(Radio187119 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo lr) {
		owner.showTrackInfo(item, lr);
	}

	@Override
	public final void onError(String err, int errorType) {
		switch (errorType) {
			case -3:
			case -1: {
				owner.lastErrorHtml = err;
				break;
			}
		}
	}

}
