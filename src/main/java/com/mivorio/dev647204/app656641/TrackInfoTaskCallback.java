package com.mivorio.dev647204.app656641;

/**
 * Told what a TrackInfoTask found; ShoutcastInfo.empty() when there is no stream status.
 */
public interface TrackInfoTaskCallback {
    void onTrackInfo(ShoutcastInfo shoutcastInfo);

    /** The info could not be read (the address asked about). Unless handled, it shows as empty info. */
    default void trackBad(String message) {
        onTrackInfo(ShoutcastInfo.empty());
    }

    /** The lookup failed with an exception (its failure code). Only a callback that declares it is told; others hear trackBad. */
    default void onError(int code, Throwable e) {
    }
}
