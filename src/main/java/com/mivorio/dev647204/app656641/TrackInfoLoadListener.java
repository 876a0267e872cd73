/*
 * Passes a loaded ShoutcastInfo, with the audio item captured at construction, to the activity's
 * showTrackInfo.
 */
package com.mivorio.dev647204.app656641;

final class TrackInfoLoadListener implements RemoteTrackInfoTask.PlaylistListener {
    final Radio187111 owner;
    final AudioItem item;

    TrackInfoLoadListener(final Radio187111 activity, final AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo aLoadResult) {
        this.owner.showTrackInfo(this.item, aLoadResult);
    }

    /**
     * The status text is kept in lastBadHtml only for codes -1 and -3; any other code is ignored.
     */
    @Override
    public final void onError(final String status, final int sNumber) {
        switch (sNumber) {
            case -1:
            case -3:
                this.owner.lastBadHtml = status;
                break;
            default:
                break;
        }
    }
}
