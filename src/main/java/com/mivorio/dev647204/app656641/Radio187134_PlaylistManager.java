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
 * Playlist work runs one intent at a time on the IntentService worker thread, while onStartCommand
 * runs on the main thread. The volatile fields let a CANCEL seen on the main thread reach a load
 * or expand already running on the worker.
 */
public class Radio187134_PlaylistManager extends IntentService {
    
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so the playlist outlives this service instance and is shared through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

	/**
	 * Never cleared, so once set it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	public Radio187134_PlaylistManager() {
        super("Radio187134_PlaylistManager");
    }

    @Override
	public int onStartCommand(
		Intent intent, int flags, int startId) {
    	
    	if (intent != null) {
			// If the intent is a request to cancel, set the cancelled flag so that any
			// currently running background process can check its status and stop processing
    		// immediately.
    		//
			String action = intent.getAction();
			// Cancellation has to be handled here, before queueing. Otherwise it would wait behind
			// the very work it is meant to stop.
			if ("com.mivorio.dev647204.app656641.Radio187134.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				// Make sure the playlist loader knows to stop loading as well
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Make sure the expander knows to stop expanding as well
				if (expander != null) {
					expander.cancel();
				}
				// Since we were just asked to cancel, stop the service.
				stopSelf();
			}
    	}
    	
		// Every intent is still queued, CANCEL included; onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
    public void onCreate() {
        super.onCreate();
    }

	@Override
    public void onDestroy() {
		// Tell the playlist loader to stop loading if it is running.
		//
		if (status != PlaylistStatus.SAVING 
				&& fileStore != null 
				&& (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Tell the playlist expander to stop if it is running.
		//
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
        super.onDestroy();
    }

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.Radio187134.PlaylistManager.action.LOAD".equals(action)) {
            	//
            	// Load a saved playlist from a file, broadcasting the result.
            	//
    			setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
            	// The default maximum age is 24 hours, which is 86,400,000 ms.
            	long maxAgeMilliSecs = intent.getLongExtra(
            		"com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 24 * 60 * 60 * 1000);
            	//
            	// Validate filename
            	//
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
            		// Do the loading, or pass an error back
            		Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            		//
            		// Check for cancellation after loading
            		//
            		if (cancelled
            			|| (fileStore != null && fileStore.isCancelled())
            			|| (expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		} else {
            			// Broadcast the load event, whether it succeeded or not.
            			if (playlist != null) {
                    		Intent response = new Intent();
                    		response.setAction(
                    			"com.mivorio.dev647204.app656641.Radio187134.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    		response.addCategory(Intent.CATEGORY_DEFAULT);
                    		response.putExtra(
                    			"com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
                    		// Set before broadcasting, so receivers can call getCurrentPlaylist
                    		// straight away.
                    		currentPlaylist = playlist;
                    		sendBroadcast(response);
            			} else {
	                		Intent response = new Intent();
	                		response.setAction(
	                			"com.mivorio.dev647204.app656641.Radio187134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                		response.addCategory(Intent.CATEGORY_DEFAULT);
	                		response.putExtra(
	                			"com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", status.name());
	                		response.putExtra(
	                			"com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
	                		sendBroadcast(response);
            			}
            		}
            	}
            } else if ("com.mivorio.dev647204.app656641.Radio187134.PlaylistManager.action.EXPAND".equals(action)) {
            	//
            	// Expand the current playlist using the app resources, broadcasting the result.
            	//
    			setStatus(PlaylistStatus.EXPANDING);
            	// Snapshot of the static field, so a later setCurrentPlaylist does not affect this
            	// expansion.
            	Playlist unexpandedPlaylist = currentPlaylist;
            	if (unexpandedPlaylist != null) {
            		String playlistId = unexpandedPlaylist.id;
	            	//
	            	// Read the resource ids required to expand the playlist.
	            	//
	            	int filesResID = intent.getIntExtra(
	            		"com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", 0);
	            	int titlesResID = intent.getIntExtra(
		            	"com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", 0);
		            int descriptionsResID = intent.getIntExtra(
		            	"com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		            int trackTypesResID = intent.getIntExtra(
		            	"com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		            String filename = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
		            boolean saveAfterExpanding = false;
		            // A null filename still reads the flag; savePlaylist then rejects it and
		            // broadcasts ERROR_SAVING.
		            if (!("".equals(filename))) {
		            	saveAfterExpanding = intent.getBooleanExtra(
		            		"com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		            }
	            	//
	            	// Do the expanding, or pass an error back.
	            	//
	    			Playlist expandedPlaylist = null;
	            	if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, unexpandedPlaylist.id);
	            	} else {
	            		// Get access to the app resources, which are required for expanding the
	            		// playlist.
	            		//
	            		Resources resources = getResources();
	            		if (unexpandedPlaylist != null 
	            				&& resources != null) {
	            			// Stored in the field before the tracks are added, so onStartCommand
	            			// or onDestroy can cancel it mid-build.
	            			expander = new Playlist.PlaylistBuilder(
	            				unexpandedPlaylist.id,
	            				unexpandedPlaylist.title);
	    					if (expander != null) {
	    						String[] files = resources.getStringArray(filesResID);
	    						String[] titles = resources.getStringArray(titlesResID);
	    						String[] descriptions = resources.getStringArray(descriptionsResID);
	    						String[] trackTypes = resources.getStringArray(trackTypesResID);
	    						Playlist.PlaylistBuilder builder = expander;
	    						builder.author = unexpandedPlaylist.author;
	    						builder.info = unexpandedPlaylist.info;
	    						builder.description = unexpandedPlaylist.description;
	    						builder.image = unexpandedPlaylist.image;
	    						expandedPlaylist = builder
	    							.addTracks(files, titles, descriptions, trackTypes)
	    							.build();
	    					}
	            		}	
	            	}
	            	//
		            // Check for cancellation.
		            //
	            	if (expander != null && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
		            }
	            	//
		            // Broadcast the expansion event, whether it succeeded or not.  If it succeeded,
		            // keep the expanded playlist as the current one.
		            //
	            	else if (expandedPlaylist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
		    			if (expandedPlaylist != null) {
		            		Intent response = new Intent();
		            		response.setAction(
		            			"com.mivorio.dev647204.app656641.Radio187134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		            		response.addCategory(Intent.CATEGORY_DEFAULT);
		            		// The expanded playlist replaces the unexpanded one before receivers
		            		// are told.
		            		currentPlaylist = expandedPlaylist;
		            		response.putExtra(
		            			"com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		            		sendBroadcast(response);
		    			}
		    			// If requested, save the expanded playlist too.
		    			//
		    			if (saveAfterExpanding) {
		    				// Runs after the EXPANDED broadcast and sends its own SAVED or ERROR
		    				// broadcast.
		    				savePlaylist(expandedPlaylist, filename);
		    			}
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if ("com.mivorio.dev647204.app656641.Radio187134.PlaylistManager.action.SAVE".equals(action)) {
            	//
            	// Save a playlist to a file, broadcasting the result.
            	//
    			setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
            	// A null currentPlaylist or a missing filename ends in ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            }  else if ("com.mivorio.dev647204.app656641.Radio187134.PlaylistManager.action.CANCEL".equals(action)) {
            	// The cancellation is handled in onStartCommand.
            }            
        }
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled, each with its own
	 * status; a playlist is returned only with FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	//
		// Open and load the file using the playlist loader.
		//
    	Playlist playlist = null;
		// Kept in the field so a CANCEL can stop the read.
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				// Taken before the read, so the time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				//
				// Only build the playlist if the loader was not cancelled.
				//
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					long age = now - fileStore.timestamp;
					// A max age of 0 or less turns off the check. A timestamp in the future gives
					// a negative age and counts as stale. With the default, a file written 25
					// hours ago has an age of 90,000,000 ms, which is over 86,400,000, so it is
					// STALE.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (fileStore.hasFailed()) {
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
     * Anything but a successful write falls through to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null 
        	&& filename != null 
        	&& !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
    		// Replaces the loader; onDestroy sees the SAVING status and leaves this writer
    		// running.
    		fileStore = new Playlist.PlaylistLoader(playlist);
    		if (fileStore == null) {
    			return;
    		}
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				//
				// Broadcast the result as appropriate
				//
				Intent intent = null;
				intent = new Intent();
				intent.setAction("com.mivorio.dev647204.app656641.Radio187134.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(
					"com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				// Returning here skips the error path below.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
	
	/**
	 * Persisted so readStatus works from other components and after this instance ends. commit()
	 * writes synchronously on the calling thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Remember the current status for use by any later invocation of
		// the service.
    	android.content.SharedPreferences prefs = null;
		prefs = getSharedPreferences(
			"com.mivorio.dev647204.app656641.Radio187134.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null) {
    		android.content.SharedPreferences.Editor editor = null;
    		editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(
        			"STATUS",
        			newStatus.name());
    			editor.commit();
    		}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		// Retrieved the remembered status for use by the calling 
		// activity.
		//
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = null;
		prefs = context.getSharedPreferences(
			"com.mivorio.dev647204.app656641.Radio187134.PlaylistManager",
    		Context.MODE_PRIVATE);
		if (prefs != null
			&& prefs.contains("STATUS")) {
			// Stays UNKNOWN if nothing was ever stored. The stored string must be a PlaylistStatus
			// name, or valueOf throws.
			returnValue = PlaylistStatus.valueOf(
				prefs.getString(
				"STATUS", 
				PlaylistStatus.UNKNOWN.name()));
		}
		return returnValue;
	}
	
	/**
	 * STATUS is taken from the current status field, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		//
		// Broadcast the result as appropriate
		//
		Intent intent = null;
		intent = new Intent();
		intent.setAction("com.mivorio.dev647204.app656641.Radio187134.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			"com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra(
				"com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(
				"com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {

		boolean returnValue = false;
    	
		// A playlist is expanding just when its status is explicitly EXPANDING.
		//
		returnValue = (readStatus(context) == PlaylistStatus.EXPANDING);
		return returnValue;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		boolean returnValue = false;
    	
		// A playlist is loading or expanding just when its status is either
		// LOADING or EXPANDING.
		//
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING) {
			returnValue  = true;
		}
		return returnValue;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		boolean returnValue = false;
    	
		// A playlist is saving or expanding just when its status is either
		// SAVING or EXPANDING.
		//
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING) {
			returnValue  = true;
		}
		return returnValue;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio187134_PlaylistManager.currentPlaylist = playlist;
	}

}
