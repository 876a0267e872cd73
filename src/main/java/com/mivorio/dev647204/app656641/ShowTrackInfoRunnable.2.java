package com.mivorio.dev647204.app656641;

/**
 * Shows dialog 2 with only the item's title and description. All other track fields are blanked.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio187111 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(final Radio187111 activity, final AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio187111.clearTrackInfo(this.owner);
        Radio187111.resetTrackInfoState(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio187111.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
