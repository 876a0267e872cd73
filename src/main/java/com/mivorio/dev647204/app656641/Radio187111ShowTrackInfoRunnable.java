/*
 * A Runnable that, when run, closes dialog 3 and the refresh progress on a Radio187111 and calls
 * its updateNowPlaying. It then fills the track-info fields from the item alone, re-creates the
 * playlist adapter, sets showingTrackInfo and shows dialog 2 last.
 */
package com.mivorio.dev647204.app656641;

/**
 * Shows dialog 2 with only the item's title and description. All other track fields are blanked.
 */
final class Radio187111ShowTrackInfoRunnable implements Runnable {
    final Radio187111 owner;
    final AudioItem item;

    Radio187111ShowTrackInfoRunnable(final Radio187111 activity, final AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.hideRefreshProgress();
        // Runs before the track-info fields change, so it still sees the previous values.
        this.owner.updateNowPlaying();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.setupPlaylistAdapter();
        this.owner.showingTrackInfo = true;
        // Last step: every field is set before dialog 2 is shown.
        this.owner.showDialog(2);
    }
}
