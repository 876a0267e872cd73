/*
 * Fills the radio screen's track-info fields for one item from the received info. Artist, album
 * and year are blanked when the info is null. It then closes dialog 3, refreshes the list and
 * playback UI, and opens dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187113$16
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        radio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, because this path shows file metadata only.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshList();
        radio.showingTrackInfo = true;
        radio.updatePlaybackUi();
        radio.showDialog(2);
    }

    Radio187113$16(Radio187113 radio187113, AudioItem audioitem)
    {
        radio = radio187113;
        item = audioitem;
    }

    final Radio187113 radio;
    final AudioItem item;
}
