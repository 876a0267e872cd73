/*
 * TrackInfoListener that closes dialog 3, copies the item's title and description and any
 * looked-up artist, album and year into the radio, then shows dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187115TrackInfoCallback implements TrackInfoListener {
    
    final Radio187115 radio;
    final AudioItem item;
    
    Radio187115TrackInfoCallback(Radio187115 aRadio, AudioItem item) {
        radio = aRadio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo aTrackInfo) {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        radio.trackInfoTitle = item.title;
        // A null result means no details were found, so those three fields are blanked instead of
        // keeping stale values.
        if (aTrackInfo != null) {
            radio.trackInfoArtist = aTrackInfo.artist;
            radio.trackInfoAlbum = aTrackInfo.album;
            radio.trackInfoYear = aTrackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshPlaylistView();
        radio.showingTrackInfo = true;
        radio.refreshPlaybackUi();
        radio.showDialog(2);
    }
    
}
