/*
 * A Runnable that closes dialog 3, hides the refresh spinner and refreshes the track list. It then
 * fills the radio's track-info fields from the item's title and description only, and shows dialog
 * 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187114ShowTrackInfoTask implements Runnable {
    final Radio187114 radio;
    final AudioItem item;

    Radio187114ShowTrackInfoTask(Radio187114 radio187114, AudioItem audioItem) {
        this.radio = radio187114;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.hideRefreshSpinner();
        this.radio.refreshTrackList();
        Radio187114 radio187114 = this.radio;
        AudioItem audioItem = this.item;
        radio187114.trackInfoTitle = audioItem.title;
        radio187114 = this.radio;
        // Artist, album, year and shoutcast are blanked so the dialog shows nothing left over from
        // an earlier item.
        radio187114.trackInfoArtist = "";
        radio187114 = this.radio;
        radio187114.trackInfoAlbum = "";
        radio187114 = this.radio;
        radio187114.trackInfoYear = "";
        radio187114 = this.radio;
        radio187114.trackInfoShoutcast = "";
        radio187114 = this.radio;
        audioItem = this.item;
        radio187114.trackInfoDescription = audioItem.description;
        this.radio.updatePlaybackUi();
        // The flag is set before showDialog, so the dialog state is already marked when dialog 2
        // opens.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
