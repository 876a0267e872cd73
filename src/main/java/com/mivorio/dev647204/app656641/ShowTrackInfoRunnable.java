package com.mivorio.dev647204.app656641;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio187097 radio;

    final AudioItem   item;

    ShowTrackInfoRunnable(Radio187097 radio, AudioItem item) {

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {

        // Shows dialog 2 with only the item's title and description; the other fields are cleared
        // so earlier values do not carry over.
        this.radio.removeDialog(3);
        Radio187097.cancelTrackInfoTask(this.radio);
        Radio187097.updateTrackInfoState(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio187097.refreshTrackInfoViews(this.radio);
        this.radio.trackInfoShowing = true;
        this.radio.showDialog(2);
    }
}
