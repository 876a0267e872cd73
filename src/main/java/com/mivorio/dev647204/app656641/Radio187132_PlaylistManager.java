/*
 * Background service that loads a saved playlist file, expands the current playlist with tracks
 * from string-array resources, and saves a playlist to a file, each requested by an intent action
 * and answered with a broadcast. Work intents run one after another on the IntentService worker
 * thread. Cancel intents are caught in onStartCommand on the main thread, so they can flag the
 * loader or builder already in use. Every status change is written to a private SharedPreferences
 * entry, which the static readStatus helpers let any component query. The loaded or expanded
 * playlist sits in a static field that expand and save take as input, so a load, an expand or
 * setCurrentPlaylist must come first.
 */
package com.mivorio.dev647204.app656641;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio187132_PlaylistManager extends IntentService {
	
	/**
	 * Name of the private preferences file that holds the persisted status under PM_STATUS_PREF.
	 */
	public static final String PM_SAVED_PLAYLISTS_PATH_PREF = 
		"com.mivorio.dev647204.app656641.Radio187132.PlaylistManager";
	public static final String PM_STATUS_PREF = "STATUS";
	
	/**
	 * CANCEL is acted on in onStartCommand; the other three actions are handled in onHandleIntent.
	 */
	public static final String ACTION_LOAD = 
		"com.mivorio.dev647204.app656641.Radio187132.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = 
		"com.mivorio.dev647204.app656641.Radio187132.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = 
		"com.mivorio.dev647204.app656641.Radio187132.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = 
		"com.mivorio.dev647204.app656641.Radio187132.PlaylistManager.action.CANCEL";
	
	/**
	 * All broadcasts go out with CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS and, when known, the
	 * filename or playlist id.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = 
		"com.mivorio.dev647204.app656641.Radio187132.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.mivorio.dev647204.app656641.Radio187132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.mivorio.dev647204.app656641.Radio187132.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
		"com.mivorio.dev647204.app656641.Radio187132.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = 
		"com.mivorio.dev647204.app656641.Radio187132.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = 
		"com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = 
		"com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
		"com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * LOAD extra: if it is absent, DEFAULT_MAX_AGE_MILLISECS applies, and zero or a negative value
	 * turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * EXPAND extras naming four string-array resources that feed the builder together; each
	 * defaults to 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = 
		"com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
		"com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * EXPAND flag: a save follows only if this is true, the filename is not empty and the expand
	 * succeeded.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// One day
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
    /**
     * Static, so the playlist outlives a single service instance in the process and passes from
     * load to expand to save.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker; status mirrors the value setStatus last persisted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder builder = null;
	/**
	 * Set by a CANCEL intent; checked after a load finishes and before an expand reads any
	 * resources.
	 */
	private volatile boolean cancelled = false;
	
    public Radio187132_PlaylistManager() {
        super("Radio187132_PlaylistManager");
    }
    
    /**
     * Returns UNKNOWN when nothing is stored; a stored value must be an exact PlaylistStatus name,
     * or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences playlistPrefs = 
    		context.getSharedPreferences(PM_SAVED_PLAYLISTS_PATH_PREF, MODE_PRIVATE);
    	if (playlistPrefs != null && playlistPrefs.contains(PM_STATUS_PREF)) {
    		readStatus = PlaylistStatus.valueOf(playlistPrefs.getString(PM_STATUS_PREF, 
    				PlaylistStatus.UNKNOWN.name()));
    	}
    	return readStatus;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Loading and expanding count as busy, saving does not.
     */
    static boolean isBusy(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
       
    static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio187132_PlaylistManager.currentPlaylist = currentPlaylist;
	}
    
    /**
     * Returns a playlist only when the load neither fails nor is cancelled and the file is fresh;
     * a failed or cancelled load that throws nothing leaves status at LOADING for the caller to
     * settle.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMs) {
		Playlist playlistFromFile = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Age is measured from when the load starts, not from when it ends.
				long loadStartMs = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.hasFailed() && !loader.isCancelled()) {
					long ageMs = (loadStartMs - loader.timestamp);
					// Example: with the one-day default of 86400000 ms, a file stamped 90000000 ms
					// before the start is STALE and yields null; a timestamp later than the start
					// gives a negative age and is also STALE.
					if (maxAgeMs <= 0 || (ageMs >= 0 && ageMs <= maxAgeMs)) {
						playlistFromFile = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file maps to NOT_FOUND without logging; any other IOException is
				// logged and maps to ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlistFromFile;
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// A loader that is saving is left alone so the write can finish; a loading loader that is
    	// still running or pending is marked CANCELLED.
    	if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null
				&& (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
            
        	if (ACTION_LOAD.equals(action)) {
        		// Persisted before any work, so isBusy reports true for the whole load.
        		setStatus(PlaylistStatus.LOADING);
        		
        		Playlist playlist = null;
        		
                final String filename = intent.
                	getStringExtra(EXTRA_FILENAME);
                final long maxAgeMs = intent.getLongExtra(
                	EXTRA_MAX_AGE_MILLISECS, 
                	DEFAULT_MAX_AGE_MILLISECS);
                
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylistFile(filename, maxAgeMs);
                    
                    // A set cancel flag and a cancelled builder end up as CANCELLED_LOADING; a
                    // failed loader without a cancel request ends up as ERROR_LOADING.
                    if (cancelled || (loader != null && loader.hasFailed()) 
                    	|| (builder != null && builder.isCancelled())) {
                    	setStatus((!cancelled && loader != null && loader.hasFailed())
                    		? PlaylistStatus.ERROR_LOADING : PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    } else {
                        // A null playlist without failure or cancel gets a NOT_LOADED broadcast
                        // carrying whatever status loadPlaylistFile set, such as STALE or
                        // NOT_FOUND.
                        if (playlist != null) {
                            if (playlist != null) {
                        		// Playlist loaded
                            	Intent broadcastIntent = new Intent();
                            	broadcastIntent.setAction(
                            		BROADCAST_PLAYLIST_LOADED);
                        		broadcastIntent.addCategory(
                        			Intent.CATEGORY_DEFAULT);
                        		// The playlist is stored before the broadcast goes out, so
                        		// receivers can fetch it through getCurrentPlaylist.
                        		setCurrentPlaylist(playlist);
                        		broadcastIntent.putExtra(
                        			EXTRA_FILENAME, filename);
                        		sendBroadcast(broadcastIntent);
                        	}
                        } else {
                        	// Playlist not loaded
                        	Intent broadcastIntent = new Intent();
                        	broadcastIntent.setAction(
                        		BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(
                            	Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                EXTRA_STATUS, 
                                status.name());
                            broadcastIntent.putExtra(
                            	EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
        	} else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);

        		// Expansion starts from the current playlist; with none, it ends in
        		// ERROR_EXPANDING and an error broadcast with no id.
        		final Playlist refPlaylist = getCurrentPlaylist();
        		String refPlaylistId = null;

        		Playlist expandedPlaylist = null;
        		
        		if (refPlaylist != null) {
        			refPlaylistId = refPlaylist.id;

        			final int filesResId = 
        				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			final int titlesResId = 
        				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = 
                    	intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = 
                		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = 
                    	intent.getStringExtra(EXTRA_FILENAME);
                    final boolean shouldSave = 
                        (!"".equals(filename) && intent.getBooleanExtra(
                        		EXTRA_SAVE_AFTER_EXPANDING, 
                        		false));
        			
        			// A cancel that arrived earlier stops the expand before any resources are
        			// read.
        			if (cancelled) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError((String)null, refPlaylist.id);
        			} else if (refPlaylist != null) {
        				final Resources resources = getResources();

        				if (resources != null) {
                    		// The builder takes the reference playlist's id and name, and below it
                    		// copies its rootPath, tempPath, cachePath and tempName.
                    		builder = new 
                    			Playlist.PlaylistBuilder(
                    					refPlaylist.id, 
                    					refPlaylist.name);
                    		
                    		if (builder != null) {
                        		final String[] files = resources
                    				.getStringArray(filesResId);
                            	final String[] titles = resources
                    				.getStringArray(titlesResId);
                            	final String[] descriptions = resources
                                	.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
        	                    	.getStringArray(trackTypesResId);

                                builder.rootPath = refPlaylist.rootPath;
                    			builder.tempPath = refPlaylist.tempPath;
        						builder.cachePath = refPlaylist.cachePath;
        				        builder.tempName = refPlaylist.tempName;
        				        
                            	expandedPlaylist = builder.addTracks(
                            			files, 
                            			titles, 
                            			descriptions, 
                            			trackTypes).build();
                    		}
        				}
        			}
        			
        			// A builder cancelled during the build overrides any playlist it returned.
        			if (builder != null && builder.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError((String)null, refPlaylistId);
        			} else if (expandedPlaylist != null) {
        				setStatus(PlaylistStatus.EXPANDED);
        				if (expandedPlaylist != null) {
                    		// Playlist expanded
                        	Intent broadcastIntent = new Intent();
                        	broadcastIntent.setAction(
                        		BROADCAST_PLAYLIST_EXPANDED);
                    		broadcastIntent.addCategory(
                    			Intent.CATEGORY_DEFAULT);
                    		// Receivers get only the id in the broadcast; the playlist itself is
                    		// read through getCurrentPlaylist.
                    		setCurrentPlaylist(expandedPlaylist);
                    		broadcastIntent.putExtra(
                    			EXTRA_PLAYLIST_ID, 
                    			expandedPlaylist.id);
                    		sendBroadcast(broadcastIntent);
                    		
                    		// The save runs after the EXPANDED broadcast, so the persisted status
                    		// moves on to SAVING and then to SAVED or ERROR_SAVING.
                    		if (shouldSave) {
                    			savePlaylist(expandedPlaylist, filename);
                    		}
        				}
        			} else {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError((String)null, refPlaylistId);
        			}
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError((String)null,  (String)null);
        		}
        	} else if (ACTION_SAVE.equals(action)) {
        		// Saves the current playlist; savePlaylist sets SAVING again and reports its own
        		// errors.
        		setStatus(PlaylistStatus.SAVING);
        		final String filename = intent.
                	getStringExtra(EXTRA_FILENAME);
        		savePlaylist(getCurrentPlaylist(), filename);
        	} else if (ACTION_CANCEL.equals(action)) {
        		// Process pending cancellation intents in onStartCommand()
        	}
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Cancellation is handled here because IntentService queues intents and passes them to
    	// onHandleIntent one at a time, so a queued CANCEL could not stop the work ahead of it;
    	// stopSelf then shuts the service down, which leads to onDestroy.
    	if (intent != null) {
        	final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (builder != null) {
                	builder.cancel();
            	}
            	stopSelf();
            }
    	}
    	// The CANCEL intent still goes to the superclass, which queues it for onHandleIntent,
    	// where it does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename; without them, or on IOException, control
     * falls through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// The save runs through a loader that wraps the playlist, kept in the shared field so
    		// a CANCEL can reach it; onDestroy leaves it running because the status is SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(
                		BROADCAST_PLAYLIST_SAVED);
            		broadcastIntent.addCategory(
            			Intent.CATEGORY_DEFAULT);
            		broadcastIntent.putExtra(
            			EXTRA_FILENAME, filename);
            		sendBroadcast(broadcastIntent);
					// Returning here limits the error tail below to failures.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows,
     * and a receiver calling readStatus sees it.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	final SharedPreferences playlistPrefs = getSharedPreferences(
    			PM_SAVED_PLAYLISTS_PATH_PREF, MODE_PRIVATE);
    	if (playlistPrefs != null) {
    		SharedPreferences.Editor prefsEditor = playlistPrefs.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString(PM_STATUS_PREF, status.name());
    			prefsEditor.commit();
    		}
    	}
    }
    
    /**
     * EXTRA_STATUS comes from the in-memory status, so setStatus must be called first, as every
     * caller here does.
     */
    private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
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

}
