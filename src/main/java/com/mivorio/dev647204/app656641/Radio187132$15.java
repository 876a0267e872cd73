/*
 * Passes the result of a remote track-info request for one AudioItem to the outer object: success
 * shows the info, error codes -1 and -3 keep the returned text in lastBadHtml, and other codes are
 * ignored.
 */
package com.mivorio.dev647204.app656641;

final class Radio187132$15 implements RemoteTrackInfoTask.PlaylistListener {
	final Radio187132 outer;
	final AudioItem item;

	Radio187132$15(final Radio187132 radio187132, final AudioItem item) {
		this.outer = radio187132;
		this.item = item;
	}

	@Override
	public final void onLoaded(final ShoutcastInfo result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String data, final int code) {
		switch (code) {
			case -1:
			case -3: {
				outer.lastBadHtml = data;
				break;
			}
		}
	}
}
