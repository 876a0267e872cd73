/*
 * Fills the track-info fields of Radio187123 from a TrackInfo result, then removes dialog 3 and
 * shows dialog 2 after refreshing the adapter and the now-playing UI. The title and description
 * always come from the item, and the shoutcast text is always cleared.
 */
package com.mivorio.dev647204.app656641;

final class Radio187123$16 implements TrackInfoListener {
    final Radio187123 radio;
    final AudioItem item;

    Radio187123$16 ( Radio187123 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked.
        if(ti != null) {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshAdapter();
        radio.showingTrackInfo = true;
        radio.updateNowPlayingUi();
        radio.showDialog(2);
    }
}
