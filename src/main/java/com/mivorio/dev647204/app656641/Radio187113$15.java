/*
 * A listener for one audio item that passes loaded Shoutcast info to the radio screen for display.
 * It stores the message string as lastBadHtml on error codes -3 or -1 and ignores every other
 * code.
 */
package com.mivorio.dev647204.app656641;

final class Radio187113$15
    implements RemoteTrackInfoTask.PlaylistListener
{

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        radio.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            radio.lastBadHtml = s;
            break;
        }
    }

    Radio187113$15(Radio187113 radio187113, AudioItem audioitem)
    {
        radio = radio187113;
        item = audioitem;
    }

    final Radio187113 radio;
    final AudioItem item;
}
