/*
 * Runnable that closes dialog 3 and shows track info in dialog 2, filling the title and
 * description from the AudioItem and blanking the other fields.
 */
package com.mivorio.dev647204.app656641;

final class Radio187115ShowTrackInfoTask implements Runnable {
    
    final Radio187115 radio;
    final AudioItem item;
    
    Radio187115ShowTrackInfoTask(Radio187115 aRadio, AudioItem item) {
        radio = aRadio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        radio.refreshPlaybackUi();
        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast fields are cleared so that values from an earlier
        // track do not show in the dialog.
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
