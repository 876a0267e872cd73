package com.mivorio.dev647204.app656641;

/**
 * Told of the tags read from a track file.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);

    /** The file could not be read (why). Unless handled, it is told as no tags. */
    default void trackBad(String message) {
        onTrackInfo(null);
    }
}
