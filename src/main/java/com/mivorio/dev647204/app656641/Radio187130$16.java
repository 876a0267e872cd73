/*
 * Fills the radio's track-info fields from a lookup result plus the item's title and description,
 * then redraws and shows dialog 2. Dialog 3 is removed and refresh progress hidden first. The
 * fields are set before showDialog, so the dialog reads the new values.
 */
package com.mivorio.dev647204.app656641;

final class Radio187130$16 implements TrackInfoListener {
    final Radio187130 radio;
    final AudioItem item;
    Radio187130$16(Radio187130 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.radio.removeDialog(3);
        this.radio.hideRefreshProgress();
        this.radio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (result != null) {
            this.radio.trackInfoArtist = result.artist;
            this.radio.trackInfoAlbum = result.album;
            this.radio.trackInfoYear = result.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshAdapter();
        this.radio.showingTrackInfo = true;
        this.radio.updateNowPlayingUi();
        this.radio.showDialog(2);
    }
}
