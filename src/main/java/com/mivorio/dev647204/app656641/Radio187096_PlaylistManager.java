/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through a broadcast. Every step records its status both in the volatile
 * field and in a private shared-preferences entry, so other components can poll it through the
 * static read methods. A load reads a file through a PlaylistLoader and, if it is recent enough,
 * publishes it as the static current playlist. An expand needs that current playlist: it builds a
 * new one from four string-array resources with a PlaylistBuilder, replaces the current playlist
 * and can then save it. A CANCEL request is seen on the main thread in onStartCommand, which sets
 * flags that the worker thread checks once its step returns.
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
 * Asynchronous service to manage loading, expanding and saving of playlists.
 */
public class Radio187096_PlaylistManager extends IntentService {

    /* Fields */

    private volatile Playlist.PlaylistLoader  loader;

    /**
     * Assigned only by EXPAND; volatile so that onStartCommand and onDestroy on the main thread
     * see the builder the worker thread created and can cancel it.
     */
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Mirrors the last value passed to setStatus; error and not-loaded broadcasts report its name.
     */
    private volatile PlaylistStatus           status    = PlaylistStatus.UNKNOWN;

    /**
     * Set only to true, by CANCEL, so once set, later LOAD and EXPAND requests handled by this
     * instance are reported as cancelled.
     */
    private volatile boolean                  cancelled = false;

    /* Static Fields */

    private static Playlist                   currentPlaylist;

    /* Constructors */

    public Radio187096_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super("Radio187096_PlaylistManager");
    }

    /* Methods */

    // Exposed methods

    /** Static accessors to provide access to current playlist state. */

    static Playlist getCurrentPlaylist() {

        // Static, so it is shared by every instance of the service and readable by other classes
        // in the package; the worker thread replaces it after a successful load or expand.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, so status survives the
     * service instance that wrote it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences managerPrefs = context.getSharedPreferences(
                "com.mivorio.dev647204.app656641.Radio187096.PlaylistManager",
                Context.MODE_PRIVATE);
        if (managerPrefs != null) {
            // With no stored key the result stays UNKNOWN; a stored string must be an exact
            // PlaylistStatus constant name, or valueOf throws IllegalArgumentException.
            if (managerPrefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(managerPrefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        // EXPANDING is counted here and in isSavingOrExpanding, because an expand request can also
        // save its result.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /** Service lifecycle methods */

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // While saving, the loader holds the playlist being written, so it is left alone;
        // otherwise a pending or running load is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null) {
            if (builder.isRunning() || builder.isPending()) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while another
     * request is still running on the worker thread; the CANCEL intent is still passed on to super
     * and reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.Radio187096.PlaylistManager.action.CANCEL".equals(action)) {

                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // the loader and builder.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /* IntentService method */

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev647204.app656641.Radio187096.PlaylistManager.action.LOAD".equals(action)) {

                // Written before the file is read, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra(
                        "com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);

                // A null or empty filename skips loading and ends in ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    final Playlist playlist = loadPlaylistFile(filename, maxAge);

                    // All three cancel sources are checked after the load returns; a cancelled
                    // builder left over from an earlier EXPAND in this instance also turns the
                    // load into CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (builder == null || !builder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast
                                        .setAction("com.mivorio.dev647204.app656641.Radio187096.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast is sent, so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(
                                        "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);

                            }

                        }
                        else {
                            // A null playlist here means loadPlaylistFile has already set a status
                            // such as STALE, NOT_FOUND or ERROR_LOADING, and that status travels
                            // with the broadcast.
                            Intent broadcast = new Intent();
                            broadcast
                                    .setAction("com.mivorio.dev647204.app656641.Radio187096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(
                                    "com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcast
                                    .putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
                                            filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev647204.app656641.Radio187096.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Taken into a local so that a setCurrentPlaylist call during the build cannot
                // change which playlist is expanded.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // Each id defaults to 0; Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four.
                    final int filesResId = intent.getIntExtra(
                            "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent
                            .getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test. With SAVE_AFTER_EXPANDING true
                    // and no filename, savePlaylistFile is still called, and it rejects the null
                    // name with ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    "com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    final Playlist expandedPlaylist;
                    if (cancelled) {
                        expandedPlaylist = null;

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {

                        Resources resources = getResources();

                        if (resources != null) {
                            // Kept in the field, not a local, so a CANCEL or onDestroy can cancel
                            // it during addTracks and build.
                            builder = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.name);
                            if (builder != null) {

                                final String[] files = resources
                                        .getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                // Only the metadata is copied from the source playlist; its tracks
                                // are replaced by those built from the resource arrays.
                                builder.title = playlist.title;
                                builder.author = playlist.author;
                                builder.description = playlist.description;
                                builder.image = playlist.image;

                                expandedPlaylist = builder
                                        .addTracks(files, titles, descriptions,
                                                trackTypes)
                                        .build();
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }

                    // Checked first so that a cancellation already reported at the start is not
                    // broadcast a second time.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above, before any build was started.
                    }
                    else if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null,
                                playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // EXPANDED is stored before the save; if saving is requested the status
                        // then moves to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            currentPlaylist = expandedPlaylist;

                            Intent broadcast = new Intent();
                            broadcast
                                    .setAction("com.mivorio.dev647204.app656641.Radio187096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(
                                    "com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        if (savePlaylist) {
                            savePlaylistFile(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist to expand: the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev647204.app656641.Radio187096.PlaylistManager.action.SAVE".equals(action)) {

                // savePlaylistFile sets SAVING again and switches to ERROR_SAVING if there is no
                // current playlist or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);

                savePlaylistFile(currentPlaylist,
                        intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev647204.app656641.Radio187096.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }

        }

    }

    // Private methods

    private Playlist loadPlaylistFile(String filename, long maxAge) {

        Playlist playlist = null;

        // Each load uses a new loader, stored in the field so the main thread can cancel it.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // The time is taken before the load. Age is this time minus the loader's timestamp.
            // With maxAge 86400000 and a timestamp 90000000 ms earlier, age exceeds maxAge, the
            // status becomes STALE and null is returned. A timestamp later than now gives a
            // negative age, which is also STALE. A maxAge of 0 or less turns the check off.
            long time = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = time - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylistFile(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the load loader with one that wraps the playlist; onDestroy skips the loader
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev647204.app656641.Radio187096.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the shared preference; commit writes synchronously, so readStatus in
     * other components sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        // Write new status to Shared Preferences
        SharedPreferences managerPrefs = getSharedPreferences(
                "com.mivorio.dev647204.app656641.Radio187096.PlaylistManager",
                Context.MODE_PRIVATE);
        if (managerPrefs != null) {
            SharedPreferences.Editor prefsEditor = managerPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers must call setStatus before this; the filename
     * and playlist-id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        // Broadcast error
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev647204.app656641.Radio187096.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }
}
