/*
 * Fills the owner's track-info fields for one audio item when a TrackInfo result arrives. It then
 * refreshes the playlist and now-playing display and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187105$16 implements TrackInfoListener {
    final Radio187105 owner;

    final AudioItem item;

    Radio187105$16(Radio187105 radio187105main, AudioItem audioitem) {
        owner = radio187105main;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Got results
        owner.removeDialog(3);
        owner.hideRefreshSpinner();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so no values from an earlier item remain.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistAdapter();
        owner.showingTrackInfo = true;
        owner.updateNowPlayingUi();
        owner.showDialog(2);
    }

}
