/*
 * Loads, expands and saves a playlist on the IntentService worker thread. Each stage is recorded
 * as a PlaylistStatus, both in a volatile field and in private shared preferences, so other
 * components can poll it through the static readStatus helpers. Results go out as broadcasts with
 * the default category: loaded or not loaded, expanded, saved, or a generic error that carries the
 * status name and a filename or playlist id. The loaded or expanded Playlist is kept in a static
 * field that callers reach through getCurrentPlaylist and setCurrentPlaylist. A cancel intent is
 * handled in onStartCommand before it is queued, and it flags the running loader and builder;
 * onHandleIntent checks those flags after the work returns.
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

public class Radio187114_PlaylistManager extends IntentService {
    /**
     * Intent actions dispatched in onHandleIntent; CANCEL is acted on earlier, in onStartCommand,
     * so it can reach work that is already running.
     */
    static final String ACTION_LOAD = "com.mivorio.dev647204.app656641.Radio187114.PlaylistManager.action.LOAD";
    
    static final String ACTION_EXPAND = "com.mivorio.dev647204.app656641.Radio187114.PlaylistManager.action.EXPAND";
    
    static final String ACTION_SAVE = "com.mivorio.dev647204.app656641.Radio187114.PlaylistManager.action.SAVE";
    
    static final String ACTION_CANCEL = "com.mivorio.dev647204.app656641.Radio187114.PlaylistManager.action.CANCEL";
    
    /**
     * Extras read from incoming intents and copied into outgoing broadcasts; the four *_RES_ID
     * extras are string-array resource ids used only by ACTION_EXPAND.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME";
    
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID";
    
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID";
    
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    static final String EXTRA_STATUS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS";
    
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID";
    
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Broadcast actions sent back to listeners; BROADCAST_ERROR carries EXTRA_STATUS plus the
     * filename or playlist id when known.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev647204.app656641.Radio187114.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev647204.app656641.Radio187114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev647204.app656641.Radio187114.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev647204.app656641.Radio187114.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    static final String BROADCAST_ERROR = "com.mivorio.dev647204.app656641.Radio187114.PlaylistManager.broadcast.ERROR";
    
    /**
     * Name of the private shared-preferences file that holds the persisted status under
     * STATUS_PREF_KEY.
     */
    private static final String NAMESPACE = "com.mivorio.dev647204.app656641.Radio187114.PlaylistManager";
    
    private static final String STATUS_PREF_KEY = "STATUS";
    
    /**
     * Static, so it outlives any one service instance; it is replaced only after a successful load
     * or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status;
    
    /**
     * Set only in onStartCommand and not cleared anywhere here, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    
    /**
     * Hold the loader and builder of the current operation so that main-thread cancellation can
     * reach them; savePlaylist also reuses the loader field.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistBuilder builder;
    
    public Radio187114_PlaylistManager() {
        super("Radio187114_PlaylistManager");
        
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Returns UNKNOWN when nothing is stored; a stored name that matches no enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
            context.getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            String statIndex = 
                prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            retVal = PlaylistStatus.valueOf(statIndex);
        }
        return retVal;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return stat == PlaylistStatus.LOADING || 
               stat == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as both loading and saving, because an expand can end with a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return stat == PlaylistStatus.SAVING || 
               stat == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // Never cancel a playlist save.
        if (status != PlaylistStatus.SAVING && 
            loader != null &&
            (loader.isPending() || loader.isRunning())) {
            
            // The loader is cancelled by setting its state field directly, whereas the builder
            // below is cancelled whenever it is pending or running, whatever the status.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null &&
            (builder.isPending() || builder.isRunning())) {
            
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A value of 0 or less turns off the staleness check in loadPlaylist.
                final long maxMillis = 
                        intent.getLongExtra(
                            EXTRA_MAX_AGE_MILLISECS, 
                            86400000); /* 24 hours */
                Playlist play = null;
                if (fileName != null && !"".equals(fileName)) {
                    play = loadPlaylist(fileName, maxMillis);
                    // Cancellation is detected through the service flag or through either worker's
                    // own state, and is reported as an error with status CANCELLED_LOADING.
                    if (cancelled || 
                        (loader != null && loader.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {
                        
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // Send success/failure broadcast.
                        if (play != null) {
                            Intent newIntent = 
                                new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                            // Assigned before sendBroadcast so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = play;
                            newIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(newIntent);
                        } else {
                            Intent newIntent = 
                                new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            newIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                            // At this point the status is whatever loadPlaylist set, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            newIntent.putExtra(EXTRA_STATUS, status.name());
                            newIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(newIntent);
                        }                        
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so that a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through the expansion.
                final Playlist current = currentPlaylist;
                if (current != null) {
                    final String id = current.id;
                    // The ids default to 0, which is not a valid resource id, so callers must
                    // supply all four for getStringArray to succeed.
                    final int filesResId = 
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = 
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = 
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = 
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = 
                        intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfter = false;
                    // A null fileName passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfter = 
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                                                   false);
                    }
                    Playlist play = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the current id and name; the other metadata
                            // is copied over below so the expanded playlist keeps it.
                            builder =
                                new Playlist.PlaylistBuilder(
                                    current.id, 
                                    current.name);
                            if (builder != null) {
                                final String[] files = 
                                    res.getStringArray(filesResId);
                                final String[] titles = 
                                    res.getStringArray(titlesResId);
                                final String[] descriptions = 
                                    res.getStringArray(descriptionsResId);
                                final String[] trackTypes = 
                                    res.getStringArray(trackTypesResId);
                                builder.description = 
                                    current.description;
                                builder.category = 
                                    current.category;
                                builder.author = 
                                    current.author;
                                builder.image = 
                                    current.image;
                                play = builder.addTracks(files, 
                                              titles, 
                                              descriptions, 
                                              trackTypes).build();
                            }
                        }
                    }
                    // Within this branch, CANCELLED_EXPANDING can only have been set by the
                    // cancelled check above.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancelled error has already been broadcast above.
                    } else if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (play != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Send success broadcast.
                            if (play != null) {
                                Intent newIntent = 
                                    new Intent();
                                newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                newIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so receivers read the expanded
                                // playlist.
                                currentPlaylist = play;
                                newIntent.putExtra(EXTRA_PLAYLIST_ID, play.id);
                                sendBroadcast(newIntent);
                            }
                            // The save runs on the same worker thread, moving the status from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfter) {
                                savePlaylist(play, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    // No playlist is loaded, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or an empty filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so cancellation
        // takes effect while the worker is busy; the super call still queues the intent, and
        // onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = 
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    private Playlist loadPlaylist(String fileName, long maxMillis) {
        Playlist play = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent loading does not count toward
                // the playlist's age.
                long currentMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxMillis 86400000 and a timestamp from 25 hours ago,
                    // diffMillis is 90000000, which exceeds the maximum, so the status becomes
                    // STALE and null is returned. A timestamp in the future also counts as stale.
                    long diffMillis = currentMillis - loader.timestamp;
                    if (maxMillis + 0 > 0 && 
                        (diffMillis < 0 || diffMillis > maxMillis)) {
                        
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        play = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    // When the loader ends cancelled or failed, this sets the status to
                    // CANCELLED_LOADING or ERROR_LOADING.
                    setStatus(loader.isCancelled() ?
                        PlaylistStatus.CANCELLED_LOADING :
                        PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch comes before the IOException one because FileNotFoundException is a
                // subclass and must be matched first.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return play;
    }
    
    private void savePlaylist(Playlist play, String fileName) {
        if (play == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field means a later onDestroy sees this save loader, and onDestroy
        // skips cancelling it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(play);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            // Send success broadcast.
            Intent newIntent = new Intent();
            newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.putExtra(EXTRA_FILENAME, fileName);
            sendBroadcast(newIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }        
    }


    /**
     * commit writes synchronously, so a readStatus from another component sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus newStat) {
        status = newStat;
        SharedPreferences prefs = 
            getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(STATUS_PREF_KEY, newStat.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Reads the status field, so callers must call setStatus before broadcastError.
     */
    private void broadcastError(String fileName, String id) {
        // Send error broadcast.
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            newIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(newIntent);
    }
}
