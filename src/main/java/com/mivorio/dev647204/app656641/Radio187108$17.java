/*
 * Fallback that fills the owner's track-info fields from the audio item alone, with artist, album,
 * year and stream info blank, then opens dialog 2 after removing dialog 3. Unlike the listener
 * version, it updates the now-playing view before setting the fields.
 */
package com.mivorio.dev647204.app656641;

final class Radio187108$17
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.hideRefreshProgress();
        owner.updateNowPlaying();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Radio187108$17(Radio187108 radio187108, AudioItem audioitem)
    {
        owner = radio187108;
        item = audioitem;
    }

    final Radio187108 owner;
    final AudioItem item;
}
