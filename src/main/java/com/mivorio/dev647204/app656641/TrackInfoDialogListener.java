/*
 * Handles a TrackInfo result by filling the activity's track-info fields. The title and
 * description always come from the audio item and the Shoutcast field is cleared. A null result
 * blanks artist, album and year to empty strings. It then rebuilds the playlist adapter, marks
 * track info as showing, refreshes now-playing and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class TrackInfoDialogListener implements TrackInfoListener {
    final Radio187111 owner;
    final AudioItem item;

    TrackInfoDialogListener(final Radio187111 activity, final AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo aTrackInfo) {
        this.owner.removeDialog(3);
        this.owner.hideRefreshProgress();
        this.owner.trackInfoTitle = this.item.title;
        if (aTrackInfo != null) {
            this.owner.trackInfoArtist = aTrackInfo.artist;
            this.owner.trackInfoAlbum = aTrackInfo.album;
            this.owner.trackInfoYear = aTrackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.setupPlaylistAdapter();
        this.owner.showingTrackInfo = true;
        this.owner.updateNowPlaying();
        this.owner.showDialog(2);
    }
}
