/*
 * Shows the track-info dialog for an item using only its title and description, with every other
 * field blank. It closes dialog 3 and the refresh progress first, then refreshes the list and
 * opens dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187113$17
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        radio.updatePlaybackUi();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshList();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio187113$17(Radio187113 radio187113, AudioItem audioitem)
    {
        radio = radio187113;
        item = audioitem;
    }

    final Radio187113 radio;
    final AudioItem item;
}
