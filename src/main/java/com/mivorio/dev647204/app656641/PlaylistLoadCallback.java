/*
 * Passes the result of a remote playlist lookup for one audio item to the radio: a loaded result
 * is shown as track info, and error types -3 and -1 store the returned HTML on the radio.
 */
package com.mivorio.dev647204.app656641;

final class PlaylistLoadCallback implements RemoteTrackInfoTask.PlaylistListener {

    final Radio187120 radio;
    final AudioItem item;

    PlaylistLoadCallback(final Radio187120 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String html, final int errorType) {
        switch (errorType) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
