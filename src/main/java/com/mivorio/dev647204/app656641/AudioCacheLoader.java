package com.mivorio.dev647204.app656641;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads the audio cache map from the app's file FILENAME and hands it back to AudioCacheService in
 * the LOADED broadcast (AUDIO_CACHE). A file not saved yet loads as an empty map; one that can't be
 * read answers ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.FILENAME");
        final Intent broadcastIntent = new Intent("com.mivorio.dev647204.app656641.AudioCacheLoader.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev647204.app656641.extra.FILENAME", fileName);
        AudioCacheMap map = new AudioCacheMap();
        final Parcel parcel = Parcel.obtain();
        try {
            final File file = new File(getFilesDir(), fileName);
            if (file.exists()) {
                final byte[] data = Files.readAllBytes(file.toPath());
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                map = AudioCacheMap.CREATOR.createFromParcel(parcel);
            }
            broadcastIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUDIO_CACHE", map);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcastIntent.setAction("com.mivorio.dev647204.app656641.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        sendBroadcast(broadcastIntent);
    }
}
