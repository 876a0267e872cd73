/*
 * Shows track info from the item alone: title and description, with artist, album, year and
 * shoutcast blanked. It closes dialog 3, hides refresh progress, updates the now-playing UI before
 * the fields change, refreshes the adapter and opens dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187130$17 implements Runnable {
    final Radio187130 radio;
    final AudioItem item;
    Radio187130$17(Radio187130 radio, AudioItem item) {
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
        this.radio.refreshAdapter();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
