/*
 * Listener tied to one audio item: when the stream info loads it shows that info on the owning
 * screen, and on error it keeps the message text only for codes -1 and -3, ignoring any other
 * code.
 */
package com.mivorio.dev647204.app656641;

final class Radio187108$15
    implements RemoteTrackInfoTask.PlaylistListener
{

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        default:
            return;

        case -1:
        case -3: 
            owner.lastErrorHtml = s;
            break;
        }
    }

    Radio187108$15(Radio187108 radio187108, AudioItem audioitem)
    {
        owner = radio187108;
        item = audioitem;
    }

    final Radio187108 owner;
    final AudioItem item;
}
