/*
 * Fills the Radio187118 track-info fields for one audio item, then opens dialog 2 after removing
 * dialog 3 and hiding the refresh progress. Title and description always come from the item.
 * Artist, album and year come from the TrackInfo, or become empty strings when it is null, and the
 * Shoutcast field is always cleared.
 */
package com.mivorio.dev647204.app656641;

final class Radio187118$16 implements TrackInfoListener
{
    final Radio187118 radio;
    final AudioItem item;

    Radio187118$16(Radio187118 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        radio.trackInfoTitle = item.title;

        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }

        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Runs after every field is set, so the adapter is built from this item's values.
        radio.setupAdapter();
        radio.showingTrackInfo = true;
        radio.updatePlaybackUi();
        radio.showDialog(2);
    }
}
