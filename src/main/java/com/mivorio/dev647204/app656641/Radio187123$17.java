/*
 * Runnable that shows the track-info dialog with no lookup data. It removes dialog 3, keeps the
 * item's title and description, blanks artist, album, year and shoutcast, refreshes the UI, then
 * shows dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187123$17 implements Runnable {
    final Radio187123 radio;
    final AudioItem item;

    Radio187123$17(Radio187123 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        radio.updateNowPlayingUi();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshAdapter();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
