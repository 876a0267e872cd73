/*
 * Loads, expands, saves and cancels one in-memory playlist held in a static field, driven by
 * action intents and reporting each outcome as a broadcast. Work intents run one at a time in
 * onHandleIntent on the service's worker thread. Cancel intents are caught earlier in
 * onStartCommand, so they can reach work already in progress: they set the volatile cancelled flag
 * and mark the loader and expander as cancelled. Every state change goes through setStatus, which
 * keeps the status in a field and persists it in private SharedPreferences; other components read
 * it through the static getStatus and is* helpers. An expand builds a new playlist from four
 * string-array resources and can then save it.
 */
package com.mivorio.dev647204.app656641;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio187122_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file; the status is stored there under PREF_STATUS_KEY by
     * setStatus and read back by getStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev647204.app656641.Radio187122.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * Actions this service accepts; CANCEL takes effect in onStartCommand, not in onHandleIntent.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev647204.app656641.Radio187122.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev647204.app656641.Radio187122.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev647204.app656641.Radio187122.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_CANCEL = "com.mivorio.dev647204.app656641.Radio187122.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts sent back with CATEGORY_DEFAULT; NOT_LOADED and ERROR carry the status name in
     * EXTRA_STATUS so receivers can tell why.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev647204.app656641.Radio187122.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev647204.app656641.Radio187122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev647204.app656641.Radio187122.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev647204.app656641.Radio187122.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev647204.app656641.Radio187122.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the action strings, so senders must use these
     * constants as they are.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it is shared across service instances and read elsewhere through getPlaylist; it
     * is replaced after a successful load or expand, or through setPlaylist.
     */
    private static Playlist playlist = null; // current playlist in memory

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander; // temp playlist builder used for expanding templates
    /**
     * Set by a cancel intent and never reset within an instance, so every later load or expand on
     * the same instance reports as cancelled.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Returns a playlist only if the loader finished without being cancelled or failing and its
     * data is fresh enough; otherwise it returns null and the status records why. A cancelled load
     * leaves the status as the caller set it, and onHandleIntent then reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long ttlMs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before loading starts, so the age does not include the time the load
                // itself takes.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // A ttlMs of 0 or less turns off the age check. Example: ttlMs 86400000 with a
                    // timestamp 25 hours old gives an age of 90000000, which is STALE. A timestamp
                    // in the future gives a negative age, which also counts as stale.
                    if (ttlMs > 0 && (age < 0 || age > ttlMs))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Reads the persisted value, so it shows the last setStatus even from another component or
     * after the service has stopped; it is UNKNOWN if nothing was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS_KEY))
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setPlaylist(Playlist playlist) {
        Radio187122_PlaylistManager.playlist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast. Only a successful save broadcasts SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent respintent = new Intent();
                    respintent.setAction(ACTION_PLAYLIST_SAVED);
                    respintent.addCategory(Intent.CATEGORY_DEFAULT);
                    respintent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(respintent);
                    // Returning here skips the shared error path below.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, for broadcastError. commit writes synchronously, so getStatus in
     * other components sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS_KEY, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent respintent = new Intent();
        respintent.setAction(ACTION_PLAYLIST_ERROR);
        respintent.addCategory(Intent.CATEGORY_DEFAULT);
        respintent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            respintent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            respintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(respintent);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers read the persisted status rather than the field, so they work from any
     * component with a ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw){
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw){
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio187122_PlaylistManager() {
        super("Radio187122_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while SAVING, so a loader used for a save is left to
        // finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The branches below run in sequence on the single worker thread; each one ends by setting a
     * status and sending exactly one result broadcast, or two when expand is followed by a save.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Intent respintent = null;
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86400000 ms, which is 24 hours.
                long ttlMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, ttlMs);

                    // Cancellation is checked after the load returns, so a cancel that arrived
                    // during the load is reported here.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            respintent = new Intent();
                            respintent.setAction(ACTION_PLAYLIST_LOADED);
                            respintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist changes only on success. On NOT_LOADED the
                            // previous playlist stays, and EXTRA_STATUS carries STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            Radio187122_PlaylistManager.playlist = playlist;
                            respintent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(respintent);
                        } else {
                            respintent = new Intent();
                            respintent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            respintent.addCategory(Intent.CATEGORY_DEFAULT);
                            respintent.putExtra(EXTRA_STATUS, status.name());
                            respintent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(respintent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                // Needs an already loaded playlist. It builds a new one with the same id, title
                // and metadata, and its tracks come from four parallel string-array resources.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Radio187122_PlaylistManager.playlist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id is 0 if its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, because "".equals(null) is false;
                    // savePlaylist then turns it into ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded;
                    if (cancelled) {
                        expanded = null;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // work on a local reference since the field may be replaced concurrently
                            Playlist.PlaylistBuilder builder = playlistExpander;
                            builder.description = playlist.description;
                            builder.image = playlist.image;
                            builder.author = playlist.author;
                            builder.link = playlist.link;
                            expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    }
                    // Checked again after the build, because a cancel can arrive while the tracks
                    // are being added.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        respintent = new Intent();
                        respintent.setAction(ACTION_PLAYLIST_EXPANDED);
                        respintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the static one before saving, so the
                        // SAVED or error broadcast comes after EXPANDED.
                        Radio187122_PlaylistManager.playlist = expanded;
                        respintent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        sendBroadcast(respintent);
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                // Saves whatever playlist is currently in memory; savePlaylist sets SAVING again
                // itself.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
        if (ACTION_PLAYLIST_CANCEL.equals(action)) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            stopSelf();
        }}
        return super.onStartCommand(intent, flags, startId);
    }
}
