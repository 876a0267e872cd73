/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast, carrying the filename, the playlist id or the status
 * name. The last loaded or expanded playlist sits in a static field, so EXPAND and SAVE act on
 * whatever an earlier LOAD or EXPAND left there. Each step records its status in a volatile field
 * and in shared preferences, where the static helpers can read it from any context. CANCEL takes
 * effect in onStartCommand on the main thread: it flags the service and cancels the current loader
 * and builder, and the worker checks those flags once its blocking call returns.
 */
package com.mivorio.dev647204.app656641;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio187131_PlaylistManager extends IntentService {
	
	/**
	 * Name of the preferences file holding the status. setStatus writes it and getStatus reads it,
	 * so both must use this same name.
	 */
	static final String PREFS_NAME = "com.mivorio.dev647204.app656641.Radio187131.PlaylistManager";
    private static final String SHARED_STATUS = "STATUS";
	
	public static final String ACTION_LOAD    = "com.mivorio.dev647204.app656641.Radio187131.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE    = "com.mivorio.dev647204.app656641.Radio187131.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND  = "com.mivorio.dev647204.app656641.Radio187131.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL  = "com.mivorio.dev647204.app656641.Radio187131.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED        = "com.mivorio.dev647204.app656641.Radio187131.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED      = "com.mivorio.dev647204.app656641.Radio187131.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED         = "com.mivorio.dev647204.app656641.Radio187131.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED    = "com.mivorio.dev647204.app656641.Radio187131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR                  = "com.mivorio.dev647204.app656641.Radio187131.PlaylistManager.broadcast.ERROR";
    
    public static final String EXTRA_FILES_RES_ID           = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID          = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID     = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME               = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS      = "com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS                 = "com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID            = "com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Used when a LOAD intent has no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day,
     * which still fits in an int.
     */
    private static final int DEFAULT_FRESHNESS_MILLISECS = 24 * 60 * 60 * 1000;
    
    /**
     * Written on the main thread by CANCEL and read on the worker thread, hence volatile. Nothing
     * in this class sets it back to false, so it stays set for every later intent this instance
     * handles.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, which each load and each save replaces. onDestroy and CANCEL
     * reach the running one through this field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance and by callers of the getter and setter. LOAD and
     * EXPAND replace it before they broadcast.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

	public Radio187131_PlaylistManager() {
		super("Radio187131_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
        // While SAVING, the loader is the one writing the file, so it is left to finish. Otherwise
        // a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancel is handled here because onHandleIntent calls are queued, so a cancel waiting in
		// that queue would run only after the current work ends.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
	        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
        // The cancel intent still goes to super and is queued for onHandleIntent, where the CANCEL
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_FRESHNESS_MILLISECS);
	            // A missing or empty filename reports ERROR_LOADING without creating a loader.
	            if (filename == null || "".equals(filename)) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            } else {
	            	// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
	            	// ERROR_LOADING) and returns null in every case but FRESH.
	            	final Playlist data = loadPlaylist(filename, maxAgeMillisecs);
	            	
	                // Checked after the load returns, because cancel can arrive from the main
	                // thread meanwhile. A cancelled load reports an error even when data was read.
	                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
	                } else if (data != null) { 
		                if (data != null) {
		                    final Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Stored before the broadcast, so a receiver calling
		                    // getCurrentPlaylist gets the new playlist.
		                    currentPlaylist = data;
		                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		                    sendBroadcast(broadcastIntent);
		                }
	                } else {
	                    final Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Carries the status left by loadPlaylist so receivers can tell why. For
	                    // example, a file older than the max age arrives here as STALE.
	                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                    sendBroadcast(broadcastIntent);
	                }
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist data = null;
	        	// Expansion builds on the current playlist. Without one, the else branch reports
	        	// ERROR_EXPANDING with no id.
	        	final Playlist srcData = getCurrentPlaylist();
	        	String id = null;
	        	if (srcData != null) {
	        		id = srcData.id;
		            // The four extras name string-array resources, read as files, titles,
		            // descriptions and track types, in that order.
		            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descriptionId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            final String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // True only if the flag is set and the filename isn't empty. A null filename
		            // still passes this test, but savePlaylist then rejects it with ERROR_SAVING.
		            final boolean saveAfterExpanding = ! "".equals(filename) && 
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		
		    		if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, srcData.id);
	        		} else if (srcData != null) {
			            final Resources res = getResources();
			            if (res != null) {
				            // Stored in the field before tracks are added, so CANCEL or onDestroy
				            // can cancel it while addTracks runs.
				            expander = new Playlist.PlaylistBuilder(srcData.id, srcData.name);
				            if (expander != null) {
					            final String[] allmp3s = res.getStringArray(filesId);
					            final String[] titles = res.getStringArray(titlesId);
					            final String[] descriptions = res.getStringArray(descriptionId);
					            final String[] trackTypeStrings = res.getStringArray(trackTypeId);
				            	// The playlist-level settings are copied from the source playlist,
				            	// and only the tracks come from the resources.
				            	expander.defaultArtwork = srcData.defaultArtwork;
				            	expander.playlistUrl = srcData.playlistUrl;
					            expander.defaultPlaylistType = srcData.defaultPlaylistType;
					            expander.playlistTypeStrings = srcData.playlistTypeStrings;
					            data = expander.addTracks(allmp3s, titles, descriptions, trackTypeStrings).build();
				            }
			            }
		    		}
		            // Checked after build returns, since a cancel from the main thread can land
		            // during addTracks.
		            if (expander != null && expander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, srcData.id);
		            } else if (data != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	if (data != null) {
		            		final Intent broadcastIntent = new Intent();
		            		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// Replacing the current playlist before the broadcast lets receivers
		            		// and a later SAVE see the expanded one.
		            		currentPlaylist = data;
		            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, data.id);
		            		sendBroadcast(broadcastIntent);
		            	}
		            	// Runs after the EXPANDED broadcast, and savePlaylist sends its own SAVED
		            	// or error broadcast.
		            	if (saveAfterExpanding) {
		            		savePlaylist(data, filename);
		            	}
		            } else if (!cancelled) {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, id);
		            }
	        	} else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            }
	        } else if (ACTION_SAVE.equals(action)) {
	        	// Setting SAVING first makes onDestroy leave the save's loader alone.
	        	setStatus(PlaylistStatus.SAVING);
	            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
	        } else if (ACTION_CANCEL.equals(action)) {
	        	
	        }
		}
	}
	
	// The status is also kept in shared preferences so other components can query it.
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
	        final SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	            editor.putString(SHARED_STATUS, newStatus.name());
	            // commit() writes the preferences to storage before it returns, unlike apply().
	            editor.commit();
	        }
        }
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            if (settings.contains(SHARED_STATUS)) {
            	status = PlaylistStatus.valueOf(settings.getString(SHARED_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
	}
	
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
		        // Taken before loading, so the time spent reading the file does not count toward
		        // the age.
		        final long now = System.currentTimeMillis();
	        	loader.load(this, filename);
            	// A cancelled or failed load returns null and leaves the status unchanged, still
            	// LOADING.
            	if (loader.isCancelled() || loader.hasFailed()) {
            		
            	} else {
	                final long age = now - loader.timestamp;
	                // A negative age, meaning a timestamp in the future, counts as expired. For
	                // example, with a one-day max age, a file saved two days ago gives 172,800,000
	                // > 86,400,000, so it is STALE and null is returned.
	                final boolean expired = age < 0 || age > maxAgeMillisecs;
	                // A max age of zero or less turns the freshness check off, so any timestamp is
	                // accepted.
	                if ((maxAgeMillisecs > 0) && expired) {
	                	setStatus(PlaylistStatus.STALE);
	                } else {
		                result = loader.createPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
	                }
            	}
	        } catch (final FileNotFoundException e) {
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (final IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field. While status is SAVING, onDestroy won't cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
	            try {
	            	loader.save(this, filename);
	                setStatus(PlaylistStatus.SAVED);
	                final Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                sendBroadcast(broadcastIntent);
	                // Returning here skips the error reporting at the end. An IOException falls
	                // through to it.
	                return;
	            } catch (final IOException e) {
	                e.printStackTrace();
	                
	            }
            } else {
            	return;
            }
        }
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * Always sends the current status name, and adds the filename and playlist id only when they
     * are non-null.
     */
    private void broadcastError(final String filename, final String id) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(broadcastIntent);
    }
	
	/**
	 * These helpers read the persisted status, so a caller needs only a context, not the running
	 * service.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
