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
 * <p/>
 */
public class Radio187116_PlaylistManager extends IntentService {
    /**
     * Preferences tag.
     */
    private static final String PREF_TAG = "com.mivorio.dev647204.app656641.Radio187116.PlaylistManager";

    /**
     * Preferences key.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Default maximum age of saved playlist data.
     */
    private static final long DEFAULT_MAX_AGE_MSECS = 1000L * 60 * 60 * 24;

    /**
     * Loads and saves playlist data.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Expands a simple playlist into a full playlist.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Signals whether the process has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Current status of the service.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;
    
    /**
     * Holds on to the active playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Gets the current active playlist.
     * @return the current active playlist.
     */
    static Playlist getCurrentPlaylist() {
        // The field is static, so the playlist is shared with every caller in the process and
        // outlives a single service instance; it stays null until something sets it.
        return currentPlaylist;
    }

    /**
     * Sets the current active playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // This replaces the playlist for every caller in the process, and passing null clears it.
        currentPlaylist = playlist;
    }

    /**
     * Creates a Radio187116_PlaylistManager that can be used to load/save playlist data.
     */
    public Radio187116_PlaylistManager() {
        // The name labels the IntentService worker thread, on which onHandleIntent handles
        // requests one at a time.
        super("Radio187116_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel takes effect at once, even while the worker
        // thread is still busy with an earlier request.
        if (intent != null) {
            String action = intent.getAction();
            if (Radio187116_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // The flag is checked after loading and before expanding, and nothing clears it,
                // so every later request to this instance counts as cancelled.
                cancelled = true;
                if (playlistStore != null) {
                    // The loader is cancelled by writing its state directly, while the expander
                    // has its own cancel().
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() without a start id ends the service, so onDestroy runs and requests
                // still in the queue are dropped.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is queued for onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&  // Don't cancel saving
                playlistStore != null &&
                (playlistStore.isPending() ||
                        playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status is.
        if (playlistExpander != null &&
                (playlistExpander.isPending() ||
                        playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is persisted before the work starts, so isLoading() in another
                // component sees LOADING for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                final long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MSECS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading before a cancel arrived is thrown away and never becomes current.
                    if (cancelled ||
                            (playlistStore != null &&
                            playlistStore.isCancelled()) ||
                            (playlistExpander != null &&
                                    playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before broadcasting, so receivers that
                            // call getCurrentPlaylist() get the new one.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING from
                        // loadPlaylist.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist that is current, so a load must succeed first;
                // if there is none, ERROR_EXPANDING is sent with no ids.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistID = playlist.id;
                    // All four ids are required, because a missing extra defaults to 0 and
                    // getStringArray(0) throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than "". A null filename still
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    final Playlist expandedPlaylist;
                    // This flag is checked before building; a cancel during the build
                    // is seen through playlistExpander.isCancelled() below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field, not just a local, so
                            // onStartCommand and onDestroy can cancel it mid-build.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String audioUrls[]  = resources.getStringArray(filesResId);
                                final String trackTitles[] = resources.getStringArray(titlesResId);
                                final String trackDescs[] = resources.getStringArray(descriptionsResId);
                                final String trackTypes[] = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder builder = playlistExpander;
                                builder.description = playlist.description;
                                builder.image = playlist.image;
                                builder.author = playlist.author;
                                builder.link = playlist.link;
                                // Metadata is copied from the current playlist; only the tracks
                                // come from the four resource arrays.
                                expandedPlaylist = builder
                                        .addTracks(audioUrls, trackTitles, trackDescs, trackTypes)
                                        .build();
                            }
                            else expandedPlaylist = null;
                        }
                        else expandedPlaylist = null;
                    }
                    else expandedPlaylist = null;
                    // If the expansion was cancelled, the built playlist is thrown away and the
                    // current playlist stays as it was.
                    if (!cancelled && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(broadcast);
                            }
                            // The save starts after the EXPANDED broadcast, so receivers can see
                            // EXPANDED while the status moves on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            if (save) savePlaylist(expandedPlaylist, filename);
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // This saves whatever playlist is current; with none, or with a null or empty
                // filename, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Loads the playlist from custom internal storage, provided the saved data is not older than
     * <code>maxAgeMSecs</code>.
     * @param fileName internal storage filename (without path information).
     * @param maxAgeMSecs the maximum acceptable age (in milliSeconds) of the saved data; 0 or less accepts any age.
     * @return the loaded playlist, or <code>null</code> if it is stale, missing, cancelled or could not be read.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMSecs) {
        Playlist playlist;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before load(), so time spent reading does not add to the
                // data's age.
                final long startTime = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                // If the load was cancelled or failed without throwing, null is returned; a failure
                // sets ERROR_LOADING and the caller detects a cancel through isCancelled().
                if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
                    final long ageMSecs = startTime - playlistStore.timestamp;
                    // With the one-day default and data saved 25 hours earlier, the age is
                    // 90,000,000 ms, over 86,400,000, so the data is STALE. A negative age,
                    // meaning a saved time in the future, is stale as well, unless maxAgeMSecs <=
                    // 0.
                    if (maxAgeMSecs <= 0 || (ageMSecs >= 0 && ageMSecs <= maxAgeMSecs)) {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
                else {
                    if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    playlist = null;
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch, its superclass, so a missing
                // file reports NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        else playlist = null;
        return playlist;
    }

    /**
     *  Saves a playlist data to custom internal storage.
     * @param fileName name of the internal storage file the playlist data is saved to.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces playlistStore, so onDestroy sees the save and leaves it alone while
            // the status is SAVING; onStartCommand's cancel still sets its state.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, fileName);
                    // SAVED and its broadcast happen only after save() returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Gets the current status of the service.
     * @param wrapper currently executing process with access to the shared preferences.
     * @return current status of the service.
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper) {
        // Other components and later instances read the last persisted status here; the result is
        // UNKNOWN if none was ever stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                wrapper.getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // The stored string must match a PlaylistStatus constant, or valueOf throws
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the current status of the service.
     * @param status new status of the service.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set first because broadcastError reads it for EXTRA_STATUS.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                // commit() writes synchronously on the worker thread before setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error with information to this service's data.
     * @param path information on the path, if any.
     * @param playlistID information on the playlist, if any.
     */
    private void broadcastError(final String path, final String playlistID) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Each caller sets the status just before calling, so this extra carries the reason for
        // the error.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // Only non-null values are added, so receivers must expect the filename or playlist id to
        // be missing.
        if (path != null) broadcast.putExtra(EXTRA_FILENAME, path);
        if (playlistID != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        sendBroadcast(broadcast);
    }

    /**
     * Gets whether the service is currently expanding playlist data.
     * @param wrapper currently executing process with access to the shared preferences.
     * @return <code>true</code> if the service is currently expanding playlist data, <code>false</code> otherwise.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        // This reflects the last persisted status; onDestroy does not reset it, so EXPANDING can
        // remain after the service has stopped.
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether the service is currently loading or expanding playlist data.
     * @param wrapper currently executing process with access to the shared preferences.
     * @return <code>true</code> if the service is currently loading or expanding playlist data, <code>false</code> otherwise.
     */
    static boolean isLoading(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        // Expanding counts as loading here.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether the service is currently saving or expanding playlist data.
     * @param wrapper currently executing process with access to the shared preferences.
     * @return <code>true</code> if the service is currently saving or expanding playlist data, <code>false</code> otherwise.
     */
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Action to load the playlist data in a service. Uses the
     * {@link #EXTRA_FILENAME} extra parameter to supply a valid filename to load the data from.
     */
    public final static String ACTION_LOAD = "com.mivorio.dev647204.app656641.Radio187116.PlaylistManager.action.LOAD";

    /**
     * Action to save the playlist data in a service. Uses the
     * {@link #EXTRA_FILENAME} extra parameter to supply a valid filename to save the data to.
     */
    public final static String ACTION_SAVE = "com.mivorio.dev647204.app656641.Radio187116.PlaylistManager.action.SAVE";

    /**
     * Action to expand the playlist data in a service. Uses the
     * {@link #EXTRA_SAVE_AFTER_EXPANDING} extra parameter to save the fully expanded playlist.
     */
    public final static String ACTION_EXPAND = "com.mivorio.dev647204.app656641.Radio187116.PlaylistManager.action.EXPAND";

    /**
     * Action to cancel any running load, save or expand operation.
     */
    public final static String ACTION_CANCEL = "com.mivorio.dev647204.app656641.Radio187116.PlaylistManager.action.CANCEL";

    /**
     * Filename for loading/saving playlist data.
     */
    public final static String EXTRA_FILENAME =
            "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME";

    /**
     * Optional wait period before loaded playlist data starts to time out and requires loading fresh values.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Save the expanded playlist after expanding to the filename held by the {@link #EXTRA_FILENAME} extra parameter.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Array resource of audio file URLS for the playlist being expanded.
     * @see Playlist.PlaylistBuilder#setTracks(String[], String[], String[], String[])
     */
    public final static String EXTRA_FILES_RES_ID =
            "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Current status of the service.
     */
    public final static String EXTRA_STATUS =
            "com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS";

    /**
     * Array resource of track titles for the playlist being expanded.
     * @see Playlist.PlaylistBuilder#setTracks(String[], String[], String[], String[])
     */
    public final static String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Array resource of track descriptions for the playlist being expanded.
     * @see Playlist.PlaylistBuilder#setTracks(String[], String[], String[], String[])
     */
    public final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Array resource of track type names for the playlist being expanded.
     * @see Playlist.PlaylistBuilder#setTracks(String[], String[], String[], String[])
     */
    public final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The id of the playlist that was expanded or failed to expand.
     */
    public final static String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Loading, expanding or saving the playlist failed or was cancelled.
     */
    public final static String BROADCAST_ERROR =
            "com.mivorio.dev647204.app656641.Radio187116.PlaylistManager.broadcast.ERROR";

    /**
     * The playlist data was successfully loaded from the file system.
     */
    public final static String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev647204.app656641.Radio187116.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * The playlist data has been expanded with the track resource arrays.
     */
    public final static String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev647204.app656641.Radio187116.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The playlist data was successfully saved to the file system.
     */
    public final static String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev647204.app656641.Radio187116.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The playlist data was not loaded from the file system.
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev647204.app656641.Radio187116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
}
