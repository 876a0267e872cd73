package com.mivorio.dev647204.app656641;

/**
 * Told of every state change of an item in the audio cache map.
 */
public interface CacheListener {
    void onStateChanged(String uri, CacheItem.CacheState state);
}
