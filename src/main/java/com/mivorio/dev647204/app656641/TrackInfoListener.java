package com.mivorio.dev647204.app656641;

/**
 * Told of the tags read from a track file.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
