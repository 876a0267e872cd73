/*
 * Receives the result of fetching track info for one audio item. Error events −1 and −3 store the
 * returned text on the radio, and every other event is ignored. A successful load passes the
 * result and the item to showTrackInfo.
 */
package com.mivorio.dev647204.app656641;

final class Radio187114ItemListener implements RemoteTrackInfoTask.PlaylistListener {
    final Radio187114 radio;
    final AudioItem item;

    Radio187114ItemListener(Radio187114 outer, AudioItem audioItem) {
        this.radio = outer;
        this.item = audioItem;
    }

    @Override
    public final void onError(String value, int event) {
        // Both listed codes break out of the switch to the assignment below, while the default
        // case returns before it.
        switch (event) {
            case -1:
                break;
            case -3:
                break;
            default:
                return;
        }
        this.radio.lastFetchedHtml = value;
    }

    @Override
    public final void onLoaded(ShoutcastInfo loadResult) {
        this.radio.showTrackInfo(this.item, loadResult);
    }
}
