/*
 * Fallback that shows one AudioItem's own title and description, with empty artist, album, year
 * and Shoutcast fields. Like the TrackInfo listener, it removes dialog 3 and hides progress first,
 * then refreshes and opens dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187101$17 implements Runnable {
    final /* synthetic */ Radio187101 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio187101$17(Radio187101 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshProgress();
        // Here the playback UI is refreshed before the track fields and showingTrackInfo are set,
        // the reverse of the TrackInfo listener's order.
        this.this$0.refreshPlaybackUi();
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.refreshAdapter();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
