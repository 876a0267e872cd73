package com.mivorio.dev647204.app656641;

final class ShowItemInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        // Shows only the item's own title and description. Artist, album, year and stream fields
        // stay blank.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.refreshTrackInfoView();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoDisplay();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    ShowItemInfoRunnable(Radio187113 radio187113, AudioItem audioitem)
    {
        radio = radio187113;
        item = audioitem;
    }

    final Radio187113 radio;
    final AudioItem item;
}
