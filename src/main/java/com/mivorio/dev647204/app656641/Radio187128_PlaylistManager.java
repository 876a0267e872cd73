package com.mivorio.dev647204.app656641;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Radio187128's playlist manager: loads the saved playlist file (LOAD, with a maximum age), expands
 * the station's resource arrays into a playlist (EXPAND, saving it after when asked) and saves the
 * playlist handed over (SAVE). The playlist goes both ways through the pending slot; every outcome
 * is broadcast, and the status is kept in the manager's preferences.
 */
public class Radio187128_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev647204.app656641.PlaylistManager.extra.";

    private static volatile Playlist pendingPlaylist;

    public Radio187128_PlaylistManager() {
        super("Radio187128_PlaylistManager");
    }

    /** Hands a playlist to the manager: the template to expand, or the list to save. */
    static void setPendingPlaylist(Playlist playlist) {
        pendingPlaylist = playlist;
    }

    /** The playlist the manager loaded or expanded last, which the slot then gives up. */
    static Playlist takePendingPlaylist() {
        final Playlist playlist = pendingPlaylist;
        pendingPlaylist = null;
        return playlist;
    }

    static PlaylistStatus getPlaylistStatus(ContextWrapper context) {
        return PlaylistStatus.valueOf(context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE)
                .getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /** True while the manager is loading or expanding, so the station waits for its broadcast. */
    static boolean hasSavedPlaylist(ContextWrapper context) {
        final PlaylistStatus status = getPlaylistStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** True while an expansion runs, which the station shows with its progress spinner. */
    static boolean isLoading(ContextWrapper context) {
        return getPlaylistStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** True while the manager expands or saves, when a second save is not asked for. */
    static boolean isRunning(ContextWrapper context) {
        final PlaylistStatus status = getPlaylistStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus status) {
        getSharedPreferences(PREFIX, Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
    }

    private void broadcast(String name, String fileName, PlaylistStatus status) {
        final Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        intent.putExtra(EXTRA + "STATUS", status.name());
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        if ((PREFIX + "action.LOAD").equals(action)) {
            load(fileName, intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        } else if ((PREFIX + "action.EXPAND").equals(action)) {
            expand(intent, fileName);
        } else if ((PREFIX + "action.SAVE").equals(action)) {
            save(takePendingPlaylist(), fileName);
        }
    }

    private void load(String fileName, long maxAge) {
        setStatus(PlaylistStatus.LOADING);
        if (fileName == null || fileName.length() == 0) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcast("ERROR", fileName, PlaylistStatus.ERROR_LOADING);
            return;
        }
        PlaylistStatus status;
        Playlist playlist = null;
        try {
            final long now = System.currentTimeMillis();
            final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(this, fileName);
            final long age = now - loader.timestamp;
            // A maximum age of 0 or less takes any saved file.
            if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                playlist = loader.createPlaylist(this);
                status = PlaylistStatus.FRESH;
            } else {
                status = PlaylistStatus.STALE;
            }
        } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status);
        if (playlist != null) {
            pendingPlaylist = playlist;
            broadcast("PLAYLIST_LOADED", fileName, status);
        } else {
            broadcast("PLAYLIST_NOT_LOADED", fileName, status);
        }
    }

    private void expand(Intent intent, String fileName) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist template = takePendingPlaylist();
        Playlist playlist = null;
        if (template != null) {
            final Resources resources = getResources();
            final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(template.id, template.name);
            builder.shuffleMode = template.shuffleMode;
            builder.repeatMode = template.repeatMode;
            builder.autoAdvance = template.autoAdvance;
            builder.ownerClassName = template.ownerClassName;
            playlist = builder.addTracks(
                    resources.getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0)),
                    resources.getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0)),
                    resources.getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0)),
                    resources.getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0))).build();
        }
        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcast("ERROR", fileName, PlaylistStatus.ERROR_EXPANDING);
            return;
        }
        setStatus(PlaylistStatus.EXPANDED);
        pendingPlaylist = playlist;
        broadcast("PLAYLIST_EXPANDED", fileName, PlaylistStatus.EXPANDED);
        if (intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false)) {
            save(playlist, fileName);
        }
    }

    private void save(Playlist playlist, String fileName) {
        setStatus(PlaylistStatus.SAVING);
        try {
            if (playlist == null || fileName == null || fileName.length() == 0) throw new IOException("nothing to save");
            new Playlist.PlaylistLoader(playlist).save(this, fileName);
        } catch (IOException e) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcast("ERROR", fileName, PlaylistStatus.ERROR_SAVING);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        broadcast("PLAYLIST_SAVED", fileName, PlaylistStatus.SAVED);
    }
}
