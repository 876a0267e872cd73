/*
 * Callback that fills the owner's track-info fields for one audio item, after removing dialog 3
 * and hiding the refresh progress, and then opens dialog 2. Title and description come from the
 * item; artist, album and year come from the result, or are blank when it is null.
 */
package com.mivorio.dev647204.app656641;

final class Radio187108$16
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.hideRefreshProgress();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.updateNowPlaying();
        owner.showDialog(2);
    }

    Radio187108$16(Radio187108 radio187108, AudioItem audioitem)
    {
        owner = radio187108;
        item = audioitem;
    }

    final Radio187108 owner;
    final AudioItem item;
}
