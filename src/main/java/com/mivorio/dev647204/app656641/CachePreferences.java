package com.mivorio.dev647204.app656641;

import android.os.Environment;

/**
 * Settings of the audio cache.
 */
public class CachePreferences {

    /** Local copies go to external storage, which must be mounted for writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Local copies are kept while there is storage for them. */
    public static boolean isCachingEnabled() {
        return isStorageAvailable();
    }

    /** No setting asks for queued tracks to be fetched on their own, so none are. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
