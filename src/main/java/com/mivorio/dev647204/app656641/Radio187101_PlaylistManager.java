/*
 * Runs playlist loading, expanding and saving as queued requests on an IntentService worker
 * thread, and reports each outcome through broadcasts with the default category. Every step
 * records a PlaylistStatus both in a field and in private shared preferences, so activities can
 * query progress through the static getStatus helpers without binding to the service. A loaded or
 * expanded playlist is published in a static field shared within the process, and that field is
 * the input for expanding and for plain saving, so a load or setCurrentPlaylist normally comes
 * before them. Cancel requests act in onStartCommand, before the queue, by flagging the active
 * loader or builder, and the worker checks those flags after its step returns.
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
public class Radio187101_PlaylistManager extends IntentService {
    // Actions handled by this service
    private static final String ACTION_LOAD = "com.mivorio.dev647204.app656641.Radio187101.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev647204.app656641.Radio187101.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev647204.app656641.Radio187101.PlaylistManager.action.SAVE";
    /**
     * Cancel is the only action acted on in onStartCommand; the other three run one at a time in
     * onHandleIntent.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev647204.app656641.Radio187101.PlaylistManager.action.CANCEL";

    // Broadcasts sent by this service
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev647204.app656641.Radio187101.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends with no playlist and no cancellation; unlike ERROR, it always carries
     * both the status and the filename extras.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev647204.app656641.Radio187101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev647204.app656641.Radio187101.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev647204.app656641.Radio187101.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Error broadcasts carry the status name, plus the filename or playlist id only when they are
     * non-null.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev647204.app656641.Radio187101.PlaylistManager.broadcast.ERROR";

    // Extras for the actions currently implemented
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_FILENAME = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME";
    /**
     * Read by LOAD; it defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, and a value of zero or
     * less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * EXPAND saves its result to FILENAME afterwards only when this is true and FILENAME is not
     * the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS";
    
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preference file and key under which setStatus writes and getStatus reads the status name, so
     * other components see the same value.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev647204.app656641.Radio187101.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFS_PROPERTY_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance and by activities in the same process; it is kept
     * in memory only and is written on the worker thread without locking.
     */
    private static Playlist currentPlaylist;
    /**
     * Last status set by this instance; volatile because the worker thread writes it and onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and builder of the latest step, replaced for each step; onStartCommand and onDestroy
     * read them on the main thread to cancel that step.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel request; the worker looks at it only after its current step returns.
     */
    private volatile boolean cancelled;

    /**
     * Returns status of playlist manager. Status is stored in preferences so
     * multiple Activities can share this information.
     *
     * @param context Activity's context
     * @return status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when the key has never been written.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_PROPERTY_STATUS)) {
            String playlistStatusName = prefs.getString(PLAYLIST_MANAGER_PREFS_PROPERTY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            // valueOf needs the stored string to match a constant name exactly and throws
            // IllegalArgumentException otherwise; setStatus only writes name() values.
            playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
        }
        return playlistStatus;
    }

    /**
     * Checks if playlist manager is loading or expanding a playlist. Checks the
     * "persisted" status for all Activities to share.
     *
     * @param context Activity's context
     * @return true if loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if playlist manager is expanding a playlist.
     * Checks the "persisted" status for all Activities to share.
     *
     * @param context Activity's context
     * @return true if expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if playlist manager is saving or expanding a playlist.
     * Checks the "persisted" status for all Activities to share.
     *
     * @param context Activity's context
     * @return true if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets current static Playlist cached for use by various activities.
     *
     * @return the cached playlist, or null if none is set
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets current static Playlist cached for use by various activities.
     *
     * @param playlist the playlist to cache
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // EXPAND and SAVE both read this field, so installing a playlist here gives them something
        // to work on.
        currentPlaylist = playlist;
    }

    public Radio187101_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio187101_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save also uses the loader field, so it is left unmarked while status is
        // SAVING; only a load that is still pending or running is cancelled, by setting its state
        // directly.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expansion still in progress is cancelled through the builder's own cancel method
        // before the service goes away.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start request before the intent is queued, so a cancel
        // reaches the worker's current step without waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Because the fields are volatile, the worker thread sees these writes; the cancel
                // intent is still handed to super and later reaches onHandleIntent, which does
                // nothing with it.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service regardless of other start
                // requests.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Published before the work starts, so isLoadingOrExpanding reports true to
                // activities while it runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING; the error broadcast
                // includes the filename only if it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist returns a non-null playlist only after setting FRESH; otherwise
                    // the status it left explains the failure in the NOT_LOADED broadcast below.
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes precedence over any result: even a playlist that was just
                    // read is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Publishing to the static field before sending lets receivers read it
                            // through getCurrentPlaylist as soon as the broadcast arrives.
                            currentPlaylist = playlist;
                            outIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(outIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returns null without cancellation, for example
                        // for a STALE or NOT_FOUND file; the status extra tells receivers which
                        // case it was.
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra(EXTRA_STATUS, status.name());
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(outIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the static current playlist; without one, the request ends
                // with ERROR_EXPANDING and an error broadcast that carries neither extra.
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist oldPlaylist = currentPlaylist;
                Playlist playlist = null;
                if (oldPlaylist != null) {
                    // Kept for the error broadcasts, so receivers know which playlist failed.
                    playlistId = oldPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean requiresSave = false;
                    // A null filename still passes this test; savePlaylist then reports
                    // ERROR_SAVING after the expansion succeeds.
                    if (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        requiresSave = true;
                    }
                    // Checked once before the builder is made; a cancel that arrives during
                    // building is caught through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field before use, so a cancel request
                            // can reach it while addTracks and build run.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                // Each extra names a string-array resource; the four arrays go to
                                // addTracks in the order files, titles, descriptions, track types.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                expander.copyright = oldPlaylist.copyright;
                                expander.image = oldPlaylist.image;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The outcome is checked even after a failed setup above; a cancellation seen
                    // before setup has already been reported
                    if (cancelled) {
                        // Status and broadcast were set in the cancel branch above
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Status becomes EXPANDED before the broadcast and, if a save follows,
                        // then moves on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static playlist before broadcasting lets receivers
                            // fetch the expanded playlist, identified by the id in the extra.
                            currentPlaylist = playlist;
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(outIntent);
                        }
                        if (requiresSave) {
                            // Saving runs after the EXPANDED broadcast on the same worker thread,
                            // so the next queued request waits for it to finish.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when resources were unavailable or build gave no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently published; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Reads the stored playlist and checks its age before turning it into a Playlist; the loader
     * is kept in the field so a cancel can mark it while load runs.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load, so time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves the status at LOADING and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms old,
                    // elapsed exceeds maxAge, so the result is STALE with no playlist; a negative
                    // elapsed, meaning a timestamp in the future, also counts as stale.
                    long elapsed = now - loader.timestamp;
                    if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge)) {
                        // Stored playlist is older than the allowed maximum age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it, then sends SAVED or an
     * ERROR_SAVING error broadcast; a null playlist or a null or empty filename counts as a
     * failure without creating a loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = true;
        if (playlist == null || filename == null || "".equals(filename)) {
            success = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared loader field, which onDestroy leaves alone while status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
        }
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            Intent outIntent = new Intent();
            outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
            outIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(outIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status extra is read from the field, so callers must call setStatus first, as every
     * caller here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            outIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(outIntent);
    }

    // Updates the status and persists it in preferences so other components can read it
    private void setStatus(PlaylistStatus playlistStatus) {
        // commit writes synchronously, so once setStatus returns, getStatus in another component
        // already sees the new value.
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_PREFS_PROPERTY_STATUS, status.name());
                editor.commit();
            }
        }
    }
}
