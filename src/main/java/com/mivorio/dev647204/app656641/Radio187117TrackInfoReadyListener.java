package com.mivorio.dev647204.app656641;

/**
 * Listener for when track info is available for a track.
 */
final class Radio187117TrackInfoReadyListener implements TrackInfoListener {
    /**
     * Parent activity.
     */
    final Radio187117 radio;

    /**
     * Currently playing audio file.
     */
    final AudioItem item;

    /**
     * Makes this listener for the given parent activity and currently playing audio file.
     * @param radio parent activity.
     * @param item currently playing audio file.
     */
    Radio187117TrackInfoReadyListener(final Radio187117 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Process the track data information and update the UI with it.
     * @param data track tag information or <code>null</code> if there is none.
     */
    @Override
    public final void onTrackInfo(final TrackInfo data) {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        radio.trackInfoTitle = item.title;
        // Null data blanks artist, album and year to "", so values left from an earlier track are
        // not shown.
        if (data != null) {
            radio.trackInfoArtist = data.artist;
            radio.trackInfoAlbum = data.album;
            radio.trackInfoYear = data.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast text is always cleared, because this path shows tag data only.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The fields are filled before the refresh, so the views show this track.
        radio.refreshPlaylistView();
        radio.showingTrackInfo = true;
        radio.updateNowPlayingUi();
        radio.showDialog(2);
    }
}
