/*
 * Runnable that shows dialog 2 for the item with no fetched track data: it blanks artist, album,
 * year and Shoutcast text and keeps the item's title and description. Unlike the listener version,
 * it calls updateNowPlaying before the fields are set.
 */
package com.mivorio.dev647204.app656641;

final class Radio187131$17 implements Runnable
{
  final Radio187131 owner;

  final AudioItem item;

  Radio187131$17(Radio187131 audioFolderBrowser, AudioItem audioitem)
  {
    this.owner = audioFolderBrowser;
    this.item = audioitem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.hideRefreshSpinner();
    this.owner.updateNowPlaying();

    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;

    this.owner.refreshPlaylistView();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
