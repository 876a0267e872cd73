/*
 * Playlist listener bound to a Radio187131 and an AudioItem. On success it shows the Shoutcast
 * info for that item. On error codes -3 and -1 it keeps the returned html in owner.lastBadHtml,
 * and ignores any other code.
 */
package com.mivorio.dev647204.app656641;

final class Radio187131$15 implements RemoteTrackInfoTask.PlaylistListener
{
  final Radio187131 owner;

  final AudioItem item;

  Radio187131$15(Radio187131 audioFolderBrowser, AudioItem audioitem)
  {
    this.owner = audioFolderBrowser;
    this.item = audioitem;
  }

  @Override
  public final void onLoaded(ShoutcastInfo shoutcastinfo)
  {
    this.owner.showTrackInfo(item, shoutcastinfo);
  }

  @Override
  public final void onError(String html, int httpStatus)
  {
    switch (httpStatus)
    {
      case -3:
      case -1:
        this.owner.lastBadHtml = html;
        break;
      case -2:
    }
  }
}
