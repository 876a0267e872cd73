/*
 * RemoteTrackInfoTask listener for one item: it hands a loaded ShoutcastInfo to showTrackInfo and
 * keeps the returned HTML for some error codes.
 */
package com.mivorio.dev647204.app656641;

final class TrackLoadListener implements RemoteTrackInfoTask.PlaylistListener {

    final Radio187115 radio;
    final AudioItem item;
    
    TrackLoadListener(Radio187115 aRadio, AudioItem item) {
        radio = aRadio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo loadResult) {
        radio.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String html, int loadErrorResult) {
        switch (loadErrorResult) {
            // Only codes -3 and -1 store the HTML in lastBadHtml; every other code is ignored.
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
            default: break;
        }
    }

}
