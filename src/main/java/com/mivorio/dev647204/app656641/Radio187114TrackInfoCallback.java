/*
 * Receives fetched track info for one audio item and fills the radio's track-info fields from it.
 * The title and description come from the item, and artist, album and year come from the
 * TrackInfo. After updating the playback UI and the track list, it shows dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187114TrackInfoCallback implements TrackInfoListener {
    final Radio187114 radio;
    final AudioItem item;

    Radio187114TrackInfoCallback(Radio187114 radio187114, AudioItem audioItem) {
        this.radio = radio187114;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.hideRefreshSpinner();
        Radio187114 radio187114 = this.radio;
        AudioItem audioItem = this.item;
        radio187114.trackInfoTitle = audioItem.title;
        // A null TrackInfo leaves artist, album and year as empty strings, so no values from a
        // previous item remain.
        if (trackInfo != null) {
            radio187114 = this.radio;
            radio187114.trackInfoArtist = trackInfo.artist;
            radio187114 = this.radio;
            radio187114.trackInfoAlbum = trackInfo.album;
            radio187114 = this.radio;
            radio187114.trackInfoYear = trackInfo.year;
        } else {
            radio187114 = this.radio;
            radio187114.trackInfoArtist = "";
            radio187114 = this.radio;
            radio187114.trackInfoAlbum = "";
            radio187114 = this.radio;
            radio187114.trackInfoYear = "";
        }
        radio187114 = this.radio;
        // The shoutcast field is cleared on both paths.
        radio187114.trackInfoShoutcast = "";
        radio187114 = this.radio;
        audioItem = this.item;
        radio187114.trackInfoDescription = audioItem.description;
        this.radio.updatePlaybackUi();
        this.radio.showingTrackInfo = true;
        // Unlike the Runnable variant, the track list is refreshed after the playback UI update
        // rather than before it.
        this.radio.refreshTrackList();
        this.radio.showDialog(2);
    }
}
