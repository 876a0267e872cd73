package com.mivorio.dev647204.app656641;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev647204.app656641.Playlist.PlaylistBuilder;
import com.mivorio.dev647204.app656641.Playlist.PlaylistLoader;
import com.mivorio.dev647204.app656641.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous requests to load,
 * expand and save playlists.
 */
public class Radio187104_PlaylistManager extends IntentService {

    // Action names for Intent definitions
    private static final String ACTION_LOAD =
            "com.mivorio.dev647204.app656641.Radio187104.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev647204.app656641.Radio187104.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.mivorio.dev647204.app656641.Radio187104.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev647204.app656641.Radio187104.PlaylistManager.action.CANCEL";

    // Extra names
    public static final String EXTRA_FILENAME = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_ERROR =
            "com.mivorio.dev647204.app656641.Radio187104.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev647204.app656641.Radio187104.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev647204.app656641.Radio187104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev647204.app656641.Radio187104.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev647204.app656641.Radio187104.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Name of shared preferences (for permanent status record)
    public static final String PREFS_NAME = "com.mivorio.dev647204.app656641.Radio187104.PlaylistManager";
    // Key of preference for status
    public static final String STATUS = "STATUS";
    
    // The currently active playlist. Managed internally but accessible
    // by call to getPlaylist()
    private static Playlist currentPlaylist;
    
    // Current status of primary activity requested from manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;

	private volatile PlaylistBuilder playlistExpander;

	private volatile PlaylistLoader playlistLoader;
	
	/**
	 * Reads the status last persisted by setStatus. Returns UNKNOWN when nothing is stored.
	 * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				String sStatus = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				ps = PlaylistStatus.valueOf(sStatus);
			}
		}
		return ps;
	}

	/**
     * Convenience function to find out if the associated service is currently
     * expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper c) {
    	// These helpers report the last status written by setStatus, not whether the service is
    	// actually running. A status such as EXPANDING stays stored until setStatus writes
    	// another.
    	PlaylistStatus st = readStatus(c);
    	return st == PlaylistStatus.EXPANDING;
    }
    
	/**
     * Convenience function to find out if the associated service is currently
     * loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
    	PlaylistStatus st = readStatus(c);
    	return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Convenience function to find out if the associated service is currently
     * saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus st = readStatus(c);
    	return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

	/**
	 * The playlist is shared through this static field because the broadcasts carry only a
	 * filename or playlist id. Receivers read the playlist itself from here.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

    static void setPlaylist(Playlist p) {
    	currentPlaylist = p;
    }

    /**
     * IntentService needs a public no-argument constructor. The name given to super names its
     * worker thread.
     */
    public Radio187104_PlaylistManager() {
        super("Radio187104_PlaylistManager");
    }

    @Override
    public void onCreate() {
		super.onCreate();
	}
    
    /**
     * Stops any loading (unless a save is under way) or expansion that is
     * still in progress when the service is destroyed.
     */
    @Override
    public void onDestroy() {
		// While SAVING, the loader is doing the save, so it is not marked cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
	    		if (playlistLoader.isPending() || playlistLoader.isRunning()) {
	        	    playlistLoader.state = LoaderState.CANCELLED;
	        	}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
    }

    /**
     * The primary method responsible for usual playlist operation.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
	    // Only the EXPAND branch sets this.
	    boolean saveExpandedPlaylist = false;
	    if (intent != null) {
	    	final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	// Record the status of this action
	    		setStatus(PlaylistStatus.LOADING);
	    		// Handle the loading of a minimal playlist

	            // 1. Determine what file to load from
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// 1. Determine what the file age limit is, using default of 24 hrs
	    		long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
	    		// 2. Do a simple load
	    		if (filename != null && !"".equals(filename)) {
	    			// The default maximum age is 24*60*60*1000 = 86,400,000 ms. A value of 0 or
	    			// less turns off the age check in loadPlaylist.
	    			Playlist newPl = loadPlaylist(filename, maxAgeMilliSecs);
		    		// 4. Check that no external process has now called for this thread
		    		// to terminate.
		    		if (cancelled
		    				|| (playlistLoader != null && playlistLoader.isCancelled())
		    				|| (playlistExpander != null && playlistExpander.isCancelled())
		    				) {
		    			// Override state and report cancellation
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			// Cancellation is checked after the load, so a cancel that arrives during
		    			// loading still suppresses the LOADED broadcast. Once onStartCommand sets
		    			// cancelled, this instance never clears it.
		    			broadcastError(filename, null);		    			
		    		} else {
		    			// 5. If playlist loads okay, send message to will be receiver.
		    			if (newPl != null) {
		    				if (newPl != null) {
			    				Intent newIntent = new Intent();
						    	newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						    	newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    	// The playlist is published before the broadcast so that receivers
						    	// find it through getPlaylist.
						    	currentPlaylist = newPl; // "broadcast" intent to receiver
						    	newIntent.putExtra(EXTRA_FILENAME, filename);
				    			sendBroadcast(newIntent);
		    				}
		    			} else {
		    				Intent newIntent = new Intent();
					    	newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					    	newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	// The status here is whatever loadPlaylist left. That is STALE,
					    	// NOT_FOUND or ERROR_LOADING, or still LOADING if the loader reported
					    	// failure without an exception.
					    	newIntent.putExtra(EXTRA_STATUS, status.name());
					    	newIntent.putExtra(EXTRA_FILENAME, filename);
		    				sendBroadcast(newIntent);
						}
		    		}
	    		} else {
	    			// 3. Put error status
	    			setStatus(PlaylistStatus.ERROR_LOADING);
		    		// Reached for a null or empty filename. A null filename is left out of the
		    		// broadcast.
		    		broadcastError(filename, null);		
	    		}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	// Record the status of this action
	    		setStatus(PlaylistStatus.EXPANDING);
	    		// Handle the expansion of the minimal playlist
		    	// 1. Recover references to minimal playlist information
	        	Playlist simpleList = currentPlaylist;
	        	// The id is kept apart because simpleList may be set to null below, and the later
	        	// error broadcasts still need it.
	        	String idSimpleList = null;
		    	if (simpleList != null) {
			    	idSimpleList = simpleList.id;
			    	// 2. Recover IDs for resource arrays for supply of track info
			    	int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	// 3. Recover filename with which to (optionally) save the full playlist
			    	String newSaveFilename = intent.getStringExtra(EXTRA_FILENAME);
			    	// A null filename passes this test. savePlaylist then rejects it and
			    	// broadcasts ERROR_SAVING.
			    	saveExpandedPlaylist = (!"".equals(newSaveFilename)) 
			    			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    	// 4. Check that no external process has now called 
			    	// for this thread to terminate.
		    		boolean cancelledBeforeExpanding = cancelled;
		    		if (cancelledBeforeExpanding) {
		    			// Override state and report error
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			// Only the flag set by onStartCommand is tested here. Cancellation of the
		    			// expander is tested after the build.
		    			broadcastError(null, simpleList.id);
		    			simpleList = null;
		    		} else {
				    	if (simpleList != null) {
				    		// 5. Expand data
				    		Resources res = getResources();
				    		if (res != null) {
					    		playlistExpander = new PlaylistBuilder(
					    				simpleList.id,
					    				simpleList.title);
					    		if (playlistExpander != null) {
						    		// Resource extras that are missing default to 0, which is not
						    		// a valid resource ID. getStringArray then throws
						    		// Resources.NotFoundException, and nothing here catches it.
						    		String[] mediaLocs = res.getStringArray(filesResID);
						    		String[] titles = res.getStringArray(titlesResID);
						    		String[] descriptions = res.getStringArray(descriptionsResID);
						    		String[] trackTypes = res.getStringArray(trackTypesResID);
						    		
						    		// These fields are not taken by the builder constructor, so
						    		// they are copied over before build.
						    		playlistExpander.description = simpleList.description;
						    		playlistExpander.image = simpleList.image;
						    		playlistExpander.author = simpleList.author;
						    		playlistExpander.link = simpleList.link;
						    		// From here on, simpleList refers to the expanded playlist,
						    		// not the minimal one.
						    		simpleList =  playlistExpander.addTracks(mediaLocs, titles, descriptions, trackTypes)
						    			.build();
					    		} else {
					    			simpleList = null;
					    		}
				    		} else {
				    			simpleList = null;
				    		}
				    	}
		    		}
		    		// 6. Check that no external process has now called 
		    		// for this thread to terminate.
		    		if (!cancelledBeforeExpanding && playlistExpander != null && playlistExpander.isCancelled()) {
		    			// Record that the operation has been cancelled
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			// The expander is tested again because onStartCommand or onDestroy can
		    			// cancel it from the main thread while addTracks runs on this worker
		    			// thread.
		    			broadcastError(null, idSimpleList);
		    		} else if (!cancelledBeforeExpanding) {
			    		// 7. If it does, send message to will be receiver
			    		if (simpleList != null) {
			    			// EXPANDED is stored before the broadcast, so a receiver calling
			    			// isExpanding already sees false.
			    			setStatus(PlaylistStatus.EXPANDED);
			    			if (simpleList != null) {
				    			Intent newIntent = new Intent();
						    	newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    	newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    	// The expanded list replaces the minimal one before receivers are
						    	// notified.
						    	currentPlaylist = simpleList; // "broadcast" intent to receiver
						    	newIntent.putExtra(EXTRA_PLAYLIST_ID, simpleList.id);
				    			sendBroadcast(newIntent);
			    			}
			    			// The save runs after the EXPANDED broadcast. It changes the stored
			    			// status to SAVING and then to SAVED or ERROR_SAVING.
			    			if (saveExpandedPlaylist) {
			    				// 8. Save full list to disk
			    				savePlaylist(simpleList, newSaveFilename);
			    			}
			    		} else {
			    			setStatus(PlaylistStatus.ERROR_EXPANDING);
				    		broadcastError(null, idSimpleList);		
			    		}
		    		}
		    	} else {
		    		// ERROR - do not attempt
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		// There is no current playlist to expand, so the error broadcast carries
		    		// neither a filename nor an id.
		    		broadcastError(null, null);		
		    	}
	        } else if (ACTION_SAVE.equals(action)) {
	    		// This saves whatever playlist is current. A null playlist ends in ERROR_SAVING.
	    		setStatus(PlaylistStatus.SAVING);
	    		// Handle saving a full playlist
	    		// 1. Determine what file to save into
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// 2. Determine what the playlist object is
	        	Playlist simpleList = currentPlaylist;
	        	// 3. Save
	        	savePlaylist(simpleList, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancellation is handled in onStartCommand
	        }
	    }
	}
    
    /**
     * Internal routine to save playlist.
     * @param playlist The full playlist to save.
     * @param filename Filename to save it with.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// Any null playlist, null or empty filename, or IOException ends in ERROR_SAVING. The
    	// filename is added to the error broadcast when one was given.
    	boolean saved = false;
    	if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				playlistLoader = new PlaylistLoader(playlist);
				if (playlistLoader != null) {
					try {
						playlistLoader.save(this, filename);
						// SAVED is stored before the SAVED broadcast is sent.
						setStatus(PlaylistStatus.SAVED);
						saved = true;
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(newIntent);
					} catch (IOException e) {
						e.printStackTrace();
						saved = false;
					}
				} else {
					return;
				}
			}
		}
    	if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
	}

    /**
     * Internal routine to load a playlist from a previously assembled file.
     * @param filename File to load
     * @param maxAgeMilliSecs Max age (in millisecs) that the source file can be.
     * @return A basic playlist
     */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist newPl = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before opening, so time spent opening does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the open was cancelled or failed, the status stays as it was and null is
				// returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// A negative age, meaning a timestamp in the future, is treated as stale. For
					// example, with a maximum of 86,400,000 ms, an age of 90,000,000 ms gives
					// STALE.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPl = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first or the
				// compiler rejects the code.
				setStatus(PlaylistStatus.NOT_FOUND);	
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);			
			}
		}
		return newPl;
	}

	/**
	 * @param newStatus new status of playlist manager.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The status is held in memory and also persisted. commit() writes synchronously, so
		// readStatus sees the new value once this method returns.
		this.status = newStatus;
		// Store detail in preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(STATUS, newStatus.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Formulates and broadcasts a broadcast indicating that an error was 
	 * encountered with a particular operation involving the specified file
	 * or cacheID, each of which is only added when given.
	 * @param filename Filename associated with the failed attempt.
	 * @param cacheId ID associated with failed attempt
	 */
	private void broadcastError(String filename, String cacheId) {
		Intent newIntent = new Intent();
    	newIntent.setAction(BROADCAST_PLAYLIST_ERROR);
    	newIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The broadcast carries the current status, so callers must call setStatus before calling
    	// this.
    	newIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		newIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (cacheId != null) {
    		newIntent.putExtra(EXTRA_PLAYLIST_ID, cacheId);
    	}
		sendBroadcast(newIntent);
	}

	/*
     * Handles cancellation requests as soon as they arrive, before queuing.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Records an indication that playlist manager should stop.
    	if (intent != null
        		&& ACTION_CANCEL.equals(intent.getAction())) {
        	// onStartCommand runs on the main thread while onHandleIntent runs on the worker
        	// thread, which is why these fields are volatile. A cancel takes effect here without
        	// waiting in the queue. super still queues the intent, and onHandleIntent ignores it
        	// there.
        	cancelled = true;
        	// We already have a Loader running, we should cancel it
        	// immediately
        	if (playlistLoader != null) {
        		playlistLoader.state = LoaderState.CANCELLED;
        	}
        	if (playlistExpander != null) {
        		playlistExpander.cancel();
        	}
        	// Stop this service.
        	stopSelf();
        }
    	// Run as normal
        return super.onStartCommand(intent, flags, startId);
    }
}
