/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through a broadcast, and the latest status is kept in private shared
 * preferences so other components can read it through the static helpers. Load reads a playlist
 * file, rejects it as stale when it is older than a maximum age, and publishes it as the
 * process-wide current playlist. Expand rebuilds the current playlist from string-array resources
 * and can then save it. A cancel request is handled in onStartCommand on the main thread, so it
 * can mark the running loader or builder while onHandleIntent is still busy.
 */
package com.mivorio.dev647204.app656641;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio187119_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds the last status under PREF_STATUS. It is written by setStatus
     * and read by getStatus, so the status outlives this service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev647204.app656641.Radio187119.PlaylistManager";

    /**
     * Playlist shared across the process through the static accessors. It is replaced after a
     * successful load or expansion, and expand and save read it. It is not volatile, unlike the
     * instance fields below.
     */
    private static Playlist currentPlaylist = null;

    private static final String PREF_STATUS = "STATUS";

    /**
     * Actions accepted by onHandleIntent. CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev647204.app656641.Radio187119.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev647204.app656641.Radio187119.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev647204.app656641.Radio187119.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev647204.app656641.Radio187119.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts, all sent with the default category. ERROR and PLAYLIST_NOT_LOADED carry
     * the current status name in PARAM_STATUS.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev647204.app656641.Radio187119.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev647204.app656641.Radio187119.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev647204.app656641.Radio187119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev647204.app656641.Radio187119.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev647204.app656641.Radio187119.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PARAM_FILENAME = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME";
    private static final String PARAM_FILES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PARAM_PLAYLIST_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PARAM_STATUS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used when the load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24*60*60*1000;  // 24 hours

    /**
     * Loader for the current load or save. It is volatile because onStartCommand and onDestroy set
     * its state from the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;

    /**
     * Builder for the current expansion, cancellable from the main thread in the same way as the
     * loader.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander = null;

    /**
     * Set by a cancel request and never cleared in this instance, so the checks in onHandleIntent
     * keep seeing it for any later request this instance handles.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the last status passed to setStatus. Broadcast status extras and onDestroy
     * read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent. A stored name that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, because an expansion can end with a save of the
     * expanded playlist.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    public Radio187119_PlaylistManager() {
        super("Radio187119_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, so an ongoing save keeps
        // running. A pending or running load is marked CANCELLED by setting its state directly.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted first so that isLoading reports true while the file is read.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                long maxPlaylistAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
                    // A cancel flag on the service, the loader or the builder turns the result
                    // into CANCELLED_LOADING, even when a playlist was read.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast, so receivers
                                // that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(PARAM_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // No playlist was loaded. The status left by loadPlaylist goes out in
                            // the extra: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                            // the loader reported a failure without an exception.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(PARAM_STATUS, status.name());
                            broadcastIntent.putExtra(PARAM_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist that keeps the current playlist's id, name and album
                // metadata, but takes its tracks from four string-array resources named by the
                // intent.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist curPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (curPlaylist != null) {
                    final String curPlaylistID = curPlaylist.id;
                    // Each resource id falls back to 0 when the extra is absent.
                    final int filesResID = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PARAM_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this check, but savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curPlaylist.id);
                        return;
                    } else if (curPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder is kept in the field so that a concurrent cancel can
                            // reach it through playlistExpander.cancel().
                            playlistExpander = new Playlist.PlaylistBuilder(curPlaylist.id, curPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] fileNames = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                playlistExpander.albumTitle = curPlaylist.albumTitle;
                                playlistExpander.albumArtist = curPlaylist.albumArtist;
                                playlistExpander.metadataUrl = curPlaylist.metadataUrl;
                                playlistExpander.metadataLanguage = curPlaylist.metadataLanguage;
                                expandedPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If the builder was cancelled during the build, that outcome overrides any
                    // result and is reported as CANCELLED_EXPANDING with the original playlist id.
                    if ((playlistExpander == null) || !playlistExpander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast, which carries its id.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, curPlaylistID);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curPlaylistID);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at this moment. savePlaylist reports
                // ERROR_SAVING when that playlist is null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here -- call to onStartCommand cancels the current operation
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start request before it is queued. This lets a cancel
        // take effect while onHandleIntent is still working on an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag stops steps that have not started yet, while the loader state and the
                // builder cancel stop work already in progress.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The cancel intent still goes to super and is queued, and onHandleIntent ignores
                // it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the loader finished without cancel or failure and the file is
     * within the age limit. Otherwise it returns null, with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left as it was when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The start time is taken before reading, so the time spent loading does not add
                // to the playlist's age.
                final long loadStartTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long playlistAgeMillis = loadStartTime - playlistLoader.timestamp;
                    // A maxPlaylistAgeMillis of 0 or less turns the age check off. With the
                    // default of 86,400,000, a timestamp 25 hours before loadStartTime gives an
                    // age of 90,000,000 and is STALE. A timestamp in the future gives a negative
                    // age and is also STALE.
                    if ((maxPlaylistAgeMillis > 0) && ((playlistAgeMillis < 0) || (playlistAgeMillis > maxPlaylistAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success, sends PLAYLIST_SAVED and returns early. A null playlist, a null or empty
     * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistLoader with the saving loader. While the status is SAVING,
            // onDestroy leaves this loader alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(PARAM_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and commits it synchronously to preferences, so getStatus in
     * other components reflects it before the next step or broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the current status, so setStatus must be called before this. The
     * filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String curPlaylistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(PARAM_FILENAME, filename);
        }
        if (curPlaylistID != null) {
            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, curPlaylistID);
        }
        sendBroadcast(broadcastIntent);
    }
}
