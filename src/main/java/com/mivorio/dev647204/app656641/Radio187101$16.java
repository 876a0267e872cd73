/*
 * Handles a track-info result for one AudioItem. It removes dialog 3, hides refresh progress and
 * sets the activity's track fields, using the item's title and description plus the TrackInfo's
 * artist, album and year, or empty strings when the TrackInfo is null. It then refreshes the
 * adapter and playback UI and shows dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187101$16 implements TrackInfoListener {
    final /* synthetic */ Radio187101 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio187101$16(Radio187101 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshProgress();
        this.this$0.trackTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // Cleared on every call, since this path carries no Shoutcast data.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.refreshAdapter();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshPlaybackUi();
        this.this$0.showDialog(2);
    }
}
