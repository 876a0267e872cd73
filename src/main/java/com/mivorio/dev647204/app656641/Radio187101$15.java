/*
 * Listener tied to one Radio187101 and one AudioItem. A successful remote lookup passes that item
 * and the ShoutcastInfo to showTrackInfo. An error with code -1 or -3 stores the returned HTML in
 * lastBadHtml, and all other codes are ignored.
 */
package com.mivorio.dev647204.app656641;

final class Radio187101$15 implements RemoteTrackInfoTask.PlaylistListener {
    final /* synthetic */ Radio187101 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio187101$15(Radio187101 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            case -1:
            case -3:
                this.this$0.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
