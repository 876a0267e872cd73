package com.mivorio.dev647204.app656641;

/**
 * Listener for when track info is available for a track.
 */
final class Radio187117TrackInfoLoadListener implements RemoteTrackInfoTask.PlaylistListener {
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
    Radio187117TrackInfoLoadListener(final Radio187117 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Handle retrieved ShoutCast data from the RemoteTrackInfoTask object.
     * This method just passes the data on to updateTrackInfo(AudioItem, ShoutcastInfo) to handle.
     * @param data retrieved ShoutCast data.
     */
    @Override
    public final void onLoaded(final ShoutcastInfo data) {
        // The item is the one fixed when this listener was made, even if another track is playing
        // by now.
        radio.updateTrackInfo(item, data);
    }

    /**
     * Handle status from processing a playlist.
     * @param html HTML received along with the status, if any.
     * @param code status code returned from processing the playlist.
     */
    @Override
    public final void onError(final String html, final int code) {
        // Only codes -3 and -1 store the HTML. Any other code leaves radio.lastTrackInfoHtml
        // holding its earlier value, and the HTML is dropped.
        switch (code) {
            case -3:
            case -1:
                // Keep the received HTML for these status codes
                radio.lastTrackInfoHtml = html;
                break;
            default:
                break;
        } // end switch
    }
}
