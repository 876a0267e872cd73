/*
 * Passes remote track-info results for one audio item back to its Radio187118. Loaded info is
 * shown through showTrackInfo, while error codes -1 and -3 keep the returned html in lastBadHtml
 * and other codes are ignored.
 */
package com.mivorio.dev647204.app656641;

final class Radio187118$15 implements RemoteTrackInfoTask.PlaylistListener
{
    final Radio187118 radio;
    final AudioItem item;

    Radio187118$15(Radio187118 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
	public final void onLoaded(ShoutcastInfo info)
    {
        radio.showTrackInfo(item, info);
    }

    @Override
	public final void onError(String html, int errorCode)
    {
        switch (errorCode)
        {
            case -1 :
            case -3 :
                radio.lastBadHtml = html;
                break;
        }
    }
}
