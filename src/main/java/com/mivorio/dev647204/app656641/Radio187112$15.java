package com.mivorio.dev647204.app656641;

/**
 * Receives the Shoutcast info for an audio item.
 */
final class Radio187112$15 implements RemoteTrackInfoTask.PlaylistListener
{
	/** Outer enclosing instance */
	final Radio187112 radio;
	/** Audio item to get track info for */
	final AudioItem item;

	Radio187112$15(final Radio187112 outerRadio, final AudioItem audioItem) {
		this.radio = outerRadio;
		this.item = audioItem;
	}

	/**
	 * Called when the Shoutcast info is loaded
	 *
	 * @param shoutcastInfo the resulting Shoutcast info
	 */
	@Override
	public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(final String message, final int errorCode) {
		// Only codes -3 and -1 keep the message in lastBadHtml; every other code is dropped
		// without effect.
		switch (errorCode) {
			case -3:
			case -1:
				radio.lastBadHtml = message;
				break;
			default:
				break;
		}
	}
}
