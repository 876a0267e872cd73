/*
 * Shows the track-info dialog for one audio item with no looked-up details. It keeps only the
 * item's title and description, clears the artist, album, year and Shoutcast fields, rebuilds the
 * adapter and opens dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187118$17 implements Runnable
{
    final Radio187118 radio;
    final AudioItem item;

    Radio187118$17(Radio187118 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
	public final void run()
    {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        // Runs before showingTrackInfo is set, so the playback UI update sees the flag's previous
        // value.
        radio.updatePlaybackUi();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.setupAdapter();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
