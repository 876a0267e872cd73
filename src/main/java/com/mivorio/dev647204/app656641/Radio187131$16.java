/*
 * Track-info listener that fills the owner's trackInfo fields. Artist, album and year come from
 * the result, or are blank when it is null. Title and description come from the item, and the
 * Shoutcast text is cleared. It then removes dialog 3, refreshes the playlist view and now-playing
 * display, sets showingTrackInfo, and shows dialog 2.
 */
package com.mivorio.dev647204.app656641;

final class Radio187131$16 implements TrackInfoListener
{
  final Radio187131 owner;

  final AudioItem item;

  Radio187131$16(Radio187131 audioFolderBrowser, AudioItem audioitem)
  {
    this.owner = audioFolderBrowser;
    this.item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    this.owner.removeDialog(3);
    this.owner.hideRefreshSpinner();

    this.owner.trackInfoTitle = this.item.title;
    if(trackinfo != null)
    {
      this.owner.trackInfoArtist = trackinfo.artist;
      this.owner.trackInfoAlbum = trackinfo.album;
      this.owner.trackInfoYear = trackinfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;

    this.owner.refreshPlaylistView();
    this.owner.showingTrackInfo = true;
    this.owner.updateNowPlaying();
    this.owner.showDialog(2);
  }
}
