package com.mivorio.dev647204.app656641;

/**
 * Displays track information taken from the audio item alone.
 */
final class TrackInfoFallbackRunnable implements Runnable {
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
    TrackInfoFallbackRunnable(final Radio187117 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        radio.updateNowPlayingUi();
        // Only the title and description come from the item. Artist, album, year and Shoutcast
        // text are blanked, just as TrackInfoReadyListener does for null data.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshPlaylistView();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
