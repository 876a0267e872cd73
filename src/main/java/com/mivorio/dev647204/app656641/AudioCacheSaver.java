/*
 * Serialises the AudioCacheMap from the AUDIO_CACHE extra into parcel bytes and writes them to
 * FILENAME under the app's files directory, one intent at a time on the IntentService worker
 * thread. It then broadcasts SAVED, or ERROR when an extra is missing or the write fails.
 */
package com.mivorio.dev647204.app656641;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map that AudioCacheService hands over (AUDIO_CACHE) to the app's file
 * FILENAME, and answers with the SAVED or ERROR broadcast.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev647204.app656641.extra.AUDIO_CACHE");
        String action = "com.mivorio.dev647204.app656641.AudioCacheSaver.broadcast.SAVED";
        // Either extra missing skips writing entirely and reports ERROR.
        if (fileName == null || map == null) {
            action = "com.mivorio.dev647204.app656641.AudioCacheSaver.broadcast.ERROR";
        } else {
            final Parcel parcel = Parcel.obtain();
            // FileOutputStream replaces any earlier contents; the parcel is recycled in finally
            // even when opening or writing throws.
            try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), fileName))) {
                map.writeToParcel(parcel, 0);
                out.write(parcel.marshall());
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.mivorio.dev647204.app656641.AudioCacheSaver.broadcast.ERROR";
            } finally {
                parcel.recycle();
            }
        }
        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME, possibly null, is echoed in both SAVED and ERROR so a receiver can tell which
        // save finished.
        broadcastIntent.putExtra("com.mivorio.dev647204.app656641.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
}
