package com.mivorio.dev647204.app656641;

final class TrackInfoResultListener implements RemoteTrackInfoTask.PlaylistListener {
  final Radio187097 radio;
  final AudioItem item;

  TrackInfoResultListener(Radio187097 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(ShoutcastInfo info) {
    this.radio.showTrackInfoDialog(this.item, info);
  }

  @Override
  public final void onError(String streamUrl, int streamType) {
    // Only stream types -3 and -1 store the URL in lastBadHtml; other failures are ignored.
    switch (streamType) {
      case -3:
      case -1:
        this.radio.lastBadHtml = streamUrl;
    }
  }
}
