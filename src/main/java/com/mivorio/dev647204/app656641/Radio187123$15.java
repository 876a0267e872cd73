/*
 * Listener for one AudioItem's remote lookup: a result is passed to showTrackInfo for that item.
 * Error codes -3 and -1 store the message in lastErrorHtml, and all other codes are ignored.
 */
package com.mivorio.dev647204.app656641;

final class Radio187123$15 implements RemoteTrackInfoTask.PlaylistListener {
    final Radio187123 radio;
    final AudioItem item;

    Radio187123$15(Radio187123 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        switch (errorCode) {
            default: {
                break;
            }
            case -3:
            case -1:{
                radio.lastErrorHtml = errorMessage;
                break;
            }
        }
    }
}
