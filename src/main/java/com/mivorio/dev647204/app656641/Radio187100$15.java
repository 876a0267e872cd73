/*
 * Listener tied to one outer screen and one item: a loaded result is shown for that item, and some
 * error messages are kept in lastBadHtml.
 */
package com.mivorio.dev647204.app656641;

final class Radio187100$15 implements RemoteTrackInfoTask.PlaylistListener {
	final Radio187100 outer;
	final AudioItem item;

	Radio187100$15(Radio187100 aThis, AudioItem audioItem) {
		outer = aThis;
		item = audioItem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo i) {
		outer.showTrackInfo(item, i);
	}

	// Codes -3 and -1 keep the message
	@Override
	public final void onError(String m, int e) {
		switch(e){
		case -3:
		case -1:
			outer.lastBadHtml = m;
			break;
		default:
			break;
		}
	}
}
