/*
 * Fills the track-info fields of a Radio187097 from an AudioItem's title and description only,
 * blanks the artist, album, year and shoutcast fields, refreshes the playlist adapter, then swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio187097 radio;

    final AudioItem   item;

    ShowTrackInfoRunnable(Radio187097 radio, AudioItem item) {

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {

        this.radio.removeDialog(3);
        this.radio.hideRefreshProgress();
        this.radio.updateNowPlayingUi();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshPlaylistAdapter();
        // Set before showDialog, so the flag is already true when the dialog is created.
        this.radio.trackInfoShowing = true;
        this.radio.showDialog(2);
    }
}
