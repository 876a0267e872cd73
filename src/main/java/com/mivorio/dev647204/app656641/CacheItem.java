package com.mivorio.dev647204.app656641;

/**
 * One track in the audio cache map: where its local copy lives, whether it is downloaded, and its
 * cache or playback state.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    public String uri = "";
    public String path = "";
    public boolean cached;
    public int progress;
    public CacheState state = CacheState.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
