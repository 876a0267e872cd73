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
}
