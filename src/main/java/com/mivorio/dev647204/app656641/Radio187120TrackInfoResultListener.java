/*
 * Fills the radio's track-info fields from a track-info result for one audio item, then refreshes
 * the adapter and playback UI and shows dialog 2 after removing dialog 3. A null result leaves
 * artist, album and year empty, while the title and description come from the item.
 */
package com.mivorio.dev647204.app656641;

final class Radio187120TrackInfoResultListener implements TrackInfoListener {

    final Radio187120 radio;
    final AudioItem item;
    Radio187120TrackInfoResultListener(final Radio187120 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo meta) {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        radio.trackInfoTitle = item.title;
        if (meta != null) {
            radio.trackInfoArtist = meta.artist;
            radio.trackInfoAlbum = meta.album;
            radio.trackInfoYear = meta.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateAdapter();
        radio.showingTrackInfo = true;
        radio.refreshPlaybackUi();
        radio.showDialog(2);
    }
}
