/*
 * Runs on the IntentService worker, one intent at a time. It reads the item, asset folder and type
 * extras, copies the track's bytes into a public folder chosen by type, and points the platform
 * default for that type at the copy. It ends by broadcasting exactly one answer intent, whether
 * the copy worked or failed.
 */
package com.mivorio.dev647204.app656641;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the device's ringtone, notification or alarm folder and makes it the default
 * sound of that type (RINGTONE_TYPE: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
 * TYPE_ALARM). Answers RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev647204.app656641.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        final Intent answer = new Intent(PREFIX + "RINGTONE_SET");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // TYPE_ALARM and TYPE_NOTIFICATION get their own folders; any other type, including
            // the default, goes to the ringtones folder.
            final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // An asset is opened under the folder extra when that extra is non-empty: folder audio
            // and uri a.mp3 open audio/a.mp3.
            try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[4096];
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) out.write(buffer, 0, count);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
            answer.putExtra(PREFIX + "FILE", file.getAbsolutePath());
        } catch (IOException | RuntimeException e) {
            // Any IOException or RuntimeException in the try changes the answer's action to ERROR;
            // a null message is sent as the text null.
            answer.setAction(PREFIX + "ERROR");
            answer.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        sendBroadcast(answer);
    }
}
