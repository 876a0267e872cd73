/*
 * Does a station's playlist work on one worker thread, one intent at a time: LOAD reads a saved
 * playlist and judges its age, EXPAND rebuilds the loaded playlist with tracks from string-array
 * resources, and SAVE writes the current playlist to a file. Results pass through the static
 * currentPlaylist, so EXPAND and SAVE act on whatever an earlier LOAD or EXPAND left there. Each
 * outcome goes out as a broadcast carrying only a file name or playlist id. Each status is kept in
 * a field and in a private preferences file, which the static readers consult; CANCEL acts on
 * arrival, in onStartCommand.
 */
package com.mivorio.dev647204.app656641;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio187128_PlaylistManager extends IntentService {

    /**
     * onStartCommand checks CANCEL before the intent is queued; onHandleIntent dispatches on the
     * other three.
     */
    private static final String
    
        INTENT_ACTION_CANCEL = "com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.action.CANCEL", INTENT_ACTION_EXPAND = "com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.action.EXPAND", INTENT_ACTION_LOAD = "com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.action.LOAD", INTENT_ACTION_SAVE = "com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.action.SAVE";
    
    /**
     * The last status is stored here under STATUS, so readStatus can answer from any context
     * without a service instance.
     */
    private static final String
    
        APPLICATION_SHARED_PREFERENCES_NAME = "com.mivorio.dev647204.app656641.Radio187128.PlaylistManager",
    
        SHARED_PREFERENCE_KEY_STATUS = "STATUS";
    
    /**
     * Every broadcast has CATEGORY_DEFAULT; ERROR stands for every failure and every cancel, told
     * apart by its STATUS extra.
     */
    private static final String
    
        BROADCAST_INTENT_ACTION_ERROR = "com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.broadcast.ERROR",
        BROADCAST_INTENT_ACTION_PLAYLIST_LOADED = "com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.broadcast.PLAYLIST_LOADED",
        BROADCAST_INTENT_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_INTENT_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
        BROADCAST_INTENT_ACTION_PLAYLIST_SAVED = "com.mivorio.dev647204.app656641.Radio187128.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * Used when a LOAD intent has no MAX_AGE_MILLISECS extra: a saved playlist older than one day
     * is stale.
     */
    private static final long
        DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
        
    /**
     * The three *_RES_ID extras name string-array resources read during EXPAND; the arrays are
     * passed to the builder together as files, titles, descriptions and track types.
     */
    private static final String
    
        EXTRA_FILENAME = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME"
        , EXTRA_FILES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID"
        , EXTRA_TITLES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID"
        , EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
        , EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID"
        , EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS"
        , EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
        , EXTRA_STATUS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS"
        , EXTRA_PLAYLIST_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID"
    ;

    /**
     * Static so a playlist outlives each service instance: LOAD and EXPAND store their result
     * here, EXPAND and SAVE read it, and receivers of the broadcasts fetch it with
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * sets these on the worker thread; a CANCEL reaches the running loader or builder through
     * them.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;

    /**
     * Only ever set to true, so after one CANCEL every later intent handled by this instance sees
     * it.
     */
    private volatile boolean cancelled;
    /**
     * setStatus keeps this field and the stored preference in step; the STATUS extra of broadcasts
     * is read from this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return Radio187128_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Radio187128_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * These read the stored preference, not the field, so they reflect the last status written by
     * any instance; with none written, the status is UNKNOWN and they return false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * valueOf maps the stored name back and throws IllegalArgumentException for a name that is not
     * a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(
                Radio187128_PlaylistManager.APPLICATION_SHARED_PREFERENCES_NAME,
                ContextWrapper.MODE_PRIVATE);        
        if ((sp != null) && sp.contains(SHARED_PREFERENCE_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                    sp.getString(SHARED_PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Radio187128_PlaylistManager() {
        super("Radio187128_PlaylistManager");
        
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread as each intent arrives, while onHandleIntent may be busy with an
     * earlier one, so a CANCEL marks the current loader CANCELLED and asks the builder to cancel
     * at once. The intent is still handed to super, so it is also queued and later reaches
     * onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if ((intent!= null) && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty file name fails at once with ERROR_LOADING and the null name is
                // left out of the broadcast.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked before the result, so a playlist read while a cancel arrived is
                    // dropped; the builder test also sees a cancel left from an earlier EXPAND of
                    // this instance.
                    if (cancelled ||
                                ((loader != null) && loader.isCancelled()) ||
                                ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent intent_broadcast = new Intent();
                                intent_broadcast.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_LOADED);
                                intent_broadcast.addCategory(
                                        Intent.CATEGORY_DEFAULT);

                                // Stored before LOADED is sent, so a receiver calling
                                // getCurrentPlaylist gets it; loadPlaylist has already set FRESH.
                                Radio187128_PlaylistManager.currentPlaylist = playlist;
                                intent_broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(intent_broadcast);
                            }
                        }
                        else {
                            final Intent intent_broadcast = new Intent();
                            intent_broadcast.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_NOT_LOADED);
                            intent_broadcast.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the loader reports failure without throwing.
                            intent_broadcast.putExtra(EXTRA_STATUS, status.name());
                            intent_broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intent_broadcast);
                        }
                    }
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist =
                        Radio187128_PlaylistManager.currentPlaylist;
                Playlist expansion = null;
                String playlistId = null;
                if (playlist != null) {
                    // Kept apart from playlist so the later cancel and error broadcasts can name
                    // the playlist.
                    playlistId = playlist.id;
                    final int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    final int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a file name; a null name passes this
                    // test and savePlaylist then refuses it with ERROR_SAVING.
                    final boolean andSaveAfterExpanded = !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null){
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder goes into the field before addTracks runs, so a CANCEL
                            // arriving during the build can reach it.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null){
                                final String[] files = resources.getStringArray(trackFilesResId);
                                final String[] titles = resources.getStringArray(trackTitlesResId);
                                final String[] descriptions = resources.getStringArray(trackDescriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                expander.author = playlist.author;
                                expander.link = playlist.link;

                                expansion = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled build reports CANCELLED_EXPANDING even if build() returned a
                    // playlist, and currentPlaylist keeps its old value.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expansion != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expansion != null) {
                            final Intent intent_broadcast = new Intent();
                            intent_broadcast.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_EXPANDED);
                            intent_broadcast.addCategory(
                                    Intent.CATEGORY_DEFAULT);

                            // The expansion replaces currentPlaylist before EXPANDED is sent,
                            // since the broadcast carries only its id.
                            Radio187128_PlaylistManager.currentPlaylist = expansion;
                            intent_broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    expansion.id);
                            sendBroadcast(intent_broadcast);
                        }

                        if (andSaveAfterExpanded) {
                            // The save runs here on the worker thread, so the status goes
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING, each with its own
                            // broadcast.
                            savePlaylist(expansion, filename);

                        }

                    }
                    else if (!cancelled) {
                        // Reached only when nothing was built and no cancel flag is set, so a
                        // cancel is never reported as ERROR_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No LOAD or EXPAND has stored a playlist in this process yet, so there is
                    // nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (INTENT_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and refuses a null playlist or an empty name.
                final Playlist playlist = Radio187128_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (INTENT_ACTION_CANCEL.equals(action)) {}
        }
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is the one writing the file, so it is not marked
        // cancelled; otherwise a pending or running loader and builder are cancelled as the
        // service goes away.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio187128_PlaylistManager.BROADCAST_INTENT_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status set just before the call; for example, an empty LOAD file name yields ERROR
        // with STATUS ERROR_LOADING and no FILENAME extra.
        broadcastIntent.putExtra(EXTRA_STATUS,
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent);

    }

    /**
     * Returns the playlist only when it was read and is fresh; otherwise null, with the status
     * saying why, or none set when the loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read before the load, so the age is measured from when loading began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                }
                else {
                    long age = (now - loader.timestamp);
                    // With the default one-day maxAge, a file stamped 25 hours ago gives age
                    // 90,000,000 ms, above 86,400,000, so STALE; a timestamp in the future gives a
                    // negative age, also STALE; maxAge 0 or less turns the check off.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so a file never saved
                // reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist and is kept in the field, which is why onDestroy
            // spares the loader while SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is set and broadcast only after save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent_broadcast = new Intent();
                    intent_broadcast.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_SAVED);
                    intent_broadcast.addCategory(
                            Intent.CATEGORY_DEFAULT);
                    intent_broadcast.putExtra(EXTRA_FILENAME,
                            filename);
                    sendBroadcast(intent_broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);                }
            }
        }
    }

    /**
     * Called before each broadcast, so receivers see the new status both in the STATUS extra and
     * in the preference.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences sp = getSharedPreferences(
                Radio187128_PlaylistManager.APPLICATION_SHARED_PREFERENCES_NAME,
                ContextWrapper.MODE_PRIVATE);        
        if (sp != null){
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null){
                spe.putString(SHARED_PREFERENCE_KEY_STATUS,
                        status.name());
                // commit() writes before returning, so the stored status is current by the time
                // the following broadcast goes out.
                spe.commit();
            }
        }
    }

}
