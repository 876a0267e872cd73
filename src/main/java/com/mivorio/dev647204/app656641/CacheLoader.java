package com.mivorio.dev647204.app656641;

/**
 * The audio cache map's operations, by track URI. AudioCacheMap holds the map; AudioCacheService
 * hands the calls on to the map it has loaded.
 */
public interface CacheLoader {
    void setState(String uri, CacheItem.CacheState state);
    boolean contains(String uri);
    boolean isDownloaded(String uri);
    CacheItem.CacheState getState(String uri);
    String getPath(String uri);
    String getCacheDirectory();
    String getTempPath(String uri);
    void setPath(String uri, String path);
    String generatePath(String uri);
    void setDownloaded(String uri, boolean downloaded);
    CacheItem getItem(String uri);
    void setListener(CacheListener listener);
    void setProgress(String uri, int progress);
    void setProgress(String uri, int progress, CacheItem.CacheState state);
}
