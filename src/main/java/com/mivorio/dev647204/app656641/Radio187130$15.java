/*
 * Playlist callback tied to one Radio187130 and AudioItem. A successful lookup goes to
 * showTrackInfo. Error codes -3 and -1 store the message in lastBadHtml, and any other code is
 * ignored.
 */
package com.mivorio.dev647204.app656641;

final class Radio187130$15 implements RemoteTrackInfoTask.PlaylistListener {
    final Radio187130 radio;
    final AudioItem item;
    Radio187130$15(Radio187130 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo result) {
        this.radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int error) {
        switch (error) {
            case -3:
            case -1:
                this.radio.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
