/*
 * Runnable that shows track info for an audio item using only its title and description. It clears
 * the artist, album, year and shoutcast fields, refreshes the adapter, and shows dialog 2 after
 * removing dialog 3.
 */
package com.mivorio.dev647204.app656641;

final class TrackInfoUpdater implements Runnable {

    private final Radio187120 radio;
    private final AudioItem item;

    TrackInfoUpdater(final Radio187120 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        // The playback UI is refreshed here before the fields and showingTrackInfo are set, not
        // after them.
        radio.refreshPlaybackUi();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateAdapter();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
