/*
 * Runs load, expand and save requests for one shared playlist on the IntentService worker thread,
 * one intent at a time, and reports each result with a broadcast. Cancel intents are handled in
 * onStartCommand on the main thread, so they can reach the running loader or builder while
 * onHandleIntent is still busy with an earlier request. Each step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so other components can read it through
 * getStatus and the is... helpers without binding to the service. The static currentPlaylist
 * passes data between requests: load sets it, expand reads and replaces it, and save writes it to
 * a file.
 */
package com.mivorio.dev647204.app656641;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev647204.app656641.Playlist.PlaylistBuilder;
import com.mivorio.dev647204.app656641.Playlist.PlaylistLoader;
import com.mivorio.dev647204.app656641.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio187105_PlaylistManager extends IntentService {
    
	/**
	 * Set only through setStatus; broadcastError copies its name into the error broadcast, so each
	 * path sets the status before it reports.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The playlist that was last loaded or expanded
	private static Playlist currentPlaylist;
	/**
	 * Static, so the playlist outlives any one service instance and any class in the package can
	 * read or replace it.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    public Radio187105_PlaylistManager() {
        super("Radio187105_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	String action = intent.getAction();
        	// Handled here rather than in onHandleIntent, which would only see this intent after
        	// the current request had finished.
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		if (loader != null) {
        			loader.state = LoaderState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
        		stopSelf();
        	}
        }
        // The base class queues every intent, cancel included, for onHandleIntent, which ignores
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
    	// A loader running during SAVING is left alone, so a write in progress is not cut off; the
    	// builder is cancelled whatever the status.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isRunning() || loader.isPending())) {
	    		loader.state = LoaderState.CANCELLED;
	    	}
    	}
    	// Cancel the expander if it is still running
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	boolean saveAfterExpanding = false;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Loading the playlist from disk
            	
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to 86400000 ms, which is 24 hours.
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if (filename == null || "".equals(filename)) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);            		
            	} else {
	            	final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
	            	// Checked after the blocking load because a cancel from onStartCommand can
	            	// arrive at any point while loadPlaylist runs; any of the three signals
	            	// counts.
	            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	} else {
	            		if (loadedPlaylist != null) {
		            		if (loadedPlaylist != null) {
		            			Intent broadcastIntent = new Intent();
		            			broadcastIntent.setAction(Radio187105_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		            	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	        // Stored before the broadcast so a receiver calling
		            	        // getCurrentPlaylist sees the new playlist.
		            	        currentPlaylist = loadedPlaylist;
		            	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            	        sendBroadcast(broadcastIntent);
		            		}
	            		} else {
	            			// EXTRA_STATUS carries the reason set by loadPlaylist, such as STALE
	            			// or NOT_FOUND, so receivers can tell an old file from a missing one.
	            			Intent broadcastIntent = new Intent();
	            			broadcastIntent.setAction(Radio187105_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
	            	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	            	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            	        sendBroadcast(broadcastIntent);
	            		}
	            	} 
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	
            	setStatus(PlaylistStatus.EXPANDING);

                // Expands whatever an earlier load or expand left here; when nothing is there the
                // request ends with ERROR_EXPANDING and an error broadcast without an id.
                Playlist playlistToExpand = currentPlaylist;
            	Playlist expandedPlaylist = null;

                if (playlistToExpand != null) {
		            final String playlistId = playlistToExpand.id;
		            // Each id must name a string-array resource; the four arrays are handed
		            // together to addTracks.
		            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this test, but savePlaylist then rejects it and
	            	// reports ERROR_SAVING.
	            	saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
		            if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistToExpand.id);
		            } else {
		            	if (playlistToExpand != null) {
		            		Resources r = getResources();
		            		if (r != null) {
		            			expander = new PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
			            		if (expander != null) {
				                    final String[] filenames = r.getStringArray(filesResId);
				                    final String[] titles = r.getStringArray(titlesResId);
				                    final String[] descriptions = r.getStringArray(descriptionsResId);
				                    final String[] trackTypes = r.getStringArray(trackTypesResId);
				                    expander.author = playlistToExpand.author; 
				                    expander.image = playlistToExpand.image; 
				                    expander.link = playlistToExpand.link; 
				                    expander.copyright = playlistToExpand.copyright; 
				                    expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
			            		}
			            	}
			            	
		            	}
		            }
		            	
		            if (cancelled) {
		                // Already reported when the cancel was seen before building.
		            } else if (expander != null && expander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            } else {
		            	if (expandedPlaylist != null) {
		            		// Expansion was a complete success
		            		setStatus(PlaylistStatus.EXPANDED);
		            		
		            		if (expandedPlaylist != null) {
			            		Intent broadcastIntent = new Intent();
			            		broadcastIntent.setAction(Radio187105_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                    // Replacing the shared playlist means a later ACTION_SAVE writes
			                    // the expanded version.
			                    currentPlaylist = expandedPlaylist;
			            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			                    sendBroadcast(broadcastIntent);
		            		} 
		            		
		            		if (saveAfterExpanding)
		            		{
		            			// Runs after the expanded broadcast, so receivers hear about the
		            			// expansion before the file write finishes.
		            			savePlaylist(expandedPlaylist, filename);
		            		}
		            	} else {
		            		// Expansion failed for some reason
		            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		            		broadcastError(null, playlistId);
		            	}
		            }
		            
                } else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// Saving the playlist to disk
            	
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null current playlist makes savePlaylist report ERROR_SAVING.
            	Playlist playlistToSave = currentPlaylist;
            	savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is recent enough; otherwise it returns null
     * and leaves the reason in the status. For example, with maxAgeMillisecs 86400000 and a file
     * stamped 90000000 ms before the load started, the age exceeds the limit and the status
     * becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the time spent reading the file does not count toward the
				// age.
				long loadStartTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading was cancelled or failed, so there is no playlist to check
				} else {
					long ageMillisecs = (loadStartTime - loader.timestamp);	// Number of milliseconds since the file was last updated
					// A maximum of zero or less turns off the age check; a negative age, meaning a
					// timestamp after the start time, also counts as stale.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						// The playlist hasn't been updated recently.
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is recent enough
			            loadedPlaylist = loader.createPlaylist(this);
			            setStatus(PlaylistStatus.FRESH);						
					}
				}
			} catch (java.io.FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
    }
    
    /**
     * The saved flag makes every path that does not reach the success broadcast end with
     * ERROR_SAVING and an error broadcast: a null playlist, a null or empty filename, or an
     * IOException from save.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
       	boolean saved = false;
    	
    	if (playlistToSave != null && filename != null && !"".equals(filename)) {
        	// While the status is SAVING, onDestroy does not cancel the loader created on the next
        	// line.
        	setStatus(PlaylistStatus.SAVING);
	    	loader = new PlaylistLoader(playlistToSave);
	    	if (loader == null) {
	    		return;
	    	}
	    	try {
	    		loader.save(this, filename);
	    		saved = true;
	    		// Valid playlist saved so update the status
				setStatus(PlaylistStatus.SAVED);
				
				// Send an intent to indicate that the playlist was saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Radio187105_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        sendBroadcast(broadcastIntent);
	    	} catch (java.io.IOException e) {
	    		e.printStackTrace();
	    	}
    	}

		if (!saved) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}    
    }
    
    /**
     * commit writes synchronously, so the stored status is in place before any broadcast that
     * follows. The value stays in preferences after the service stops, so getStatus can return the
     * status of an earlier run.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	
		// Also store the status in the preferences
		SharedPreferences playlistPreferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (playlistPreferences != null) {
			SharedPreferences.Editor playlistPreferencesEditor = playlistPreferences.edit();
			if (playlistPreferencesEditor != null) {
				playlistPreferencesEditor.putString(PREFERENCE_STATUS, newStatus.name());
				playlistPreferencesEditor.commit();
			}
		}
    }
    
    /**
     * Filename and playlist id are added only when non-null, so receivers must check whether those
     * extras are present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
        
    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;

    	SharedPreferences playlistPreferences = context.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (playlistPreferences != null && playlistPreferences.contains(PREFERENCE_STATUS)) {
			result = PlaylistStatus.valueOf(playlistPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
    	return result;
    }

    /**
     * The builder and loader fields are volatile because the worker thread assigns them while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistBuilder expander;
    
    private volatile PlaylistLoader loader;
    /**
     * Set by a cancel intent and checked by onHandleIntent between steps.
     */
    private volatile boolean cancelled;

    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reads the persisted status, so it works from any component holding a context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Action and extra names callers put on intents sent to this service; the broadcast names and
     * the status and playlist id extras are public for receivers.
     */
    static final String ACTION_EXPAND = "com.mivorio.dev647204.app656641.Radio187105.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = "com.mivorio.dev647204.app656641.Radio187105.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.mivorio.dev647204.app656641.Radio187105.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev647204.app656641.Radio187105.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev647204.app656641.Radio187105.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev647204.app656641.Radio187105.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev647204.app656641.Radio187105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev647204.app656641.Radio187105.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev647204.app656641.Radio187105.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Key and file name for the persisted status written by setStatus and read by getStatus.
     */
    private static final String PREFERENCE_STATUS = "STATUS";
    private static final String PREFERENCES_FILE = "com.mivorio.dev647204.app656641.Radio187105.PlaylistManager";

}
