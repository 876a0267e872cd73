package com.mivorio.dev647204.app656641;

final class Radio187105$17 implements Runnable {
    final Radio187105 owner;

    final AudioItem item;

    Radio187105$17(Radio187105 radio187105main, AudioItem audioitem) {
        owner = radio187105main;
        item = audioitem;
    }

    @Override
    public final void run() {
        // No results (deliberate or failure), use plain data
        owner.removeDialog(3);
        owner.hideRefreshSpinner();
        // The play controls read only the service, so they may be refreshed before the fields are set.
        owner.updateNowPlayingUi();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistAdapter();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
