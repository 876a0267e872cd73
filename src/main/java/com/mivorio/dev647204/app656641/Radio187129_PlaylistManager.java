/*
 * Runs playlist work on an IntentService worker thread for four actions. LOAD reads a serialised
 * playlist file and accepts it only if it is recent enough. EXPAND builds a new playlist from the
 * current one plus string-array resources, and can then save it. SAVE writes the current playlist
 * to a file, and CANCEL stops the service. Results go out as broadcasts with the default category.
 * The playlist is held in a static field that EXPAND and SAVE read, so a successful LOAD or EXPAND
 * has to come first. Status is kept in a field and mirrored to private SharedPreferences, so other
 * components can poll it through the static helpers.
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
 * An {@link IntentService} subclass for loading serialised
 * {@link com.mivorio.dev647204.app656641.Playlist} instances,
 * or building them from string arrays and then serialising them for
 * later retrieval.
 */
public class Radio187129_PlaylistManager extends IntentService {
	
	/**
	 * Private preferences file that holds only the last status name, stored under PREF_STATUS, so
	 * readStatus can report progress from any Context.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev647204.app656641.Radio187129.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead, on the main
	 * thread.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev647204.app656641.Radio187129.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev647204.app656641.Radio187129.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev647204.app656641.Radio187129.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev647204.app656641.Radio187129.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions for results; depending on the case they carry EXTRA_FILENAME, EXTRA_STATUS
	 * or EXTRA_PLAYLIST_ID.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev647204.app656641.Radio187129.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev647204.app656641.Radio187129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev647204.app656641.Radio187129.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev647204.app656641.Radio187129.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev647204.app656641.Radio187129.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of four string arrays that EXPAND turns into tracks; each defaults to 0 when
	 * the extra is missing.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default LOAD age limit: 86400000 ms is 24 hours.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so the playlist outlives a single service instance; it is replaced only after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist; 
	
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and read by the worker before and after each long step.
     */
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistLoader playlistStorage; 
    private volatile Playlist.PlaylistBuilder playlistExpander;

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}


	public Radio187129_PlaylistManager() {
        super("Radio187129_PlaylistManager");
    }

    /**
     * Returns null unless the loader finished uncancelled and the stored timestamp is within
     * maxAgeMillis. A value of 0 or less turns the age check off. For example, a file saved 10
     * hours ago with a 24-hour limit is FRESH, one saved 30 hours ago is STALE, and a timestamp in
     * the future gives a negative age and is also STALE. If the loader is still running or was
     * cancelled, the status is left as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
 	   Playlist playlist = null;    	   
 	   // Stored in the field so that onStartCommand and onDestroy can mark this loader cancelled
 	   // while load runs.
 	   playlistStorage = new Playlist.PlaylistLoader();
 	   if (playlistStorage != null) {
 		   try {
	 		   // Taken before loading, so the age is measured from when the load started, not from
	 		   // when it ended.
	 		   final long now = System.currentTimeMillis();
	 		   playlistStorage.load(this, filename);	
	 		   if (playlistStorage.isRunning()==false && playlistStorage.isCancelled()==false) {
			 		   final long ageMillis = now - playlistStorage.timestamp; 
			 		   if (maxAgeMillis<=0 || (ageMillis>=0 && ageMillis<=maxAgeMillis)) {
			 			  playlist = playlistStorage.createPlaylist(this);
			 			 setStatus(PlaylistStatus.FRESH);
			 		   } else {
			 			 setStatus(PlaylistStatus.STALE);
			 		   }
	 		   }
 		   } catch (FileNotFoundException fnfex) {
 			  setStatus(PlaylistStatus.NOT_FOUND);
 		   } catch(IOException ioEx) {
 	 		  ioEx.printStackTrace();
 			  setStatus(PlaylistStatus.ERROR_LOADING); 			  
 		   }
 	   } 	   
 	   return playlist;
    }
    
    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast.
     * Success ends with SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	if (playlist == null || filename==null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
		setStatus(PlaylistStatus.SAVING);
	    // Replaces any loader kept from a previous load; while the status is SAVING, onDestroy
	    // leaves this loader alone.
	    playlistStorage = new Playlist.PlaylistLoader(playlist);
		if (playlistStorage == null) {
			return;
		}
		try {
			playlistStorage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
	   		
		 	Intent intent = new Intent();
        	intent.setAction(ACTION_PLAYLIST_SAVED);
        	intent.addCategory(Intent.CATEGORY_DEFAULT);        	
			intent.putExtra(EXTRA_FILENAME, filename);
        	sendBroadcast(intent);	
		} catch(IOException ioEx) {
			ioEx.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }

    /**
     * Writes both the field and the preferences. commit is synchronous, so readStatus in another
     * component sees the new value once this method returns.
     */
    private void setStatus(final PlaylistStatus value) {
		status = value;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
            	ed.putString(PREF_STATUS, value.name());
            	ed.commit();            	
            }
        }
    }
    
    /**
     * The broadcast carries the current status, so callers set the status before calling this.
     */
    private void broadcastError(final String filename, final String newPlaylistId) {
    	Intent errorIntent = new Intent();
    	errorIntent.setAction(ACTION_ERROR);
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		errorIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (newPlaylistId != null) {
    		errorIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
    	}
    	sendBroadcast(errorIntent);   	
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name must match a
     * PlaylistStatus constant for valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String statusName = null;
        if (prefs != null && prefs.contains(PREF_STATUS)) {
        	statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusName);   	
        }
        return status;
    }  
    
    static boolean isExpanding(ContextWrapper context) {
    	return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }
   
    @Override
    public void onCreate() {
      super.onCreate();
    }

    @Override
    public void onDestroy() {
  		// A running or pending save is not interrupted; other loader work and any expander are
  		// cancelled when the service is destroyed.
  		if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
              playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
          }
          if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
              playlistExpander.cancel();
          }   	
       super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// Becomes true only in the EXPAND branch, when the request asks for a save after
		// expanding.
		boolean autoSave = false;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {				
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);   	
				// A missing extra falls back to 24 hours; a value of 0 or less accepts a file of
				// any age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);			
				if (filename != null && !"".equals(filename)) {
					Playlist playlist  = loadPlaylist(filename, maxAgeMillis);
					// Any cancel request, or a loader or expander still running, throws the result
					// away and reports CANCELLED_LOADING.
					if (cancelRequested || (playlistStorage != null && playlistStorage.isRunning()) ||
							(playlistExpander != null && playlistExpander.isRunning())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
					} else if (playlist != null) {										
				 		if (playlist != null) {
				 			Intent intent1 = new Intent();
				 			intent1.setAction(ACTION_PLAYLIST_LOADED);
				 			intent1.addCategory(Intent.CATEGORY_DEFAULT);	
				 			setCurrentPlaylist(playlist);
				 			intent1.putExtra(EXTRA_FILENAME, filename);
				 			sendBroadcast(intent1);				 		
				 		}
					} else {
 		        		// The status extra tells the receiver why nothing was loaded, using the
 		        		// value loadPlaylist left, such as STALE or NOT_FOUND.
 		        		Intent intent1 = new Intent();
		        		intent1.setAction(ACTION_PLAYLIST_NOT_LOADED);
		        		intent1.addCategory(Intent.CATEGORY_DEFAULT);
		        		intent1.putExtra(EXTRA_STATUS, status.name());
		        		intent1.putExtra(EXTRA_FILENAME, filename);
		        		sendBroadcast(intent1);     		        		    				 			
					}									
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
				}			
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();         
	       		if (currentPlaylist != null) {
	       			final String currentPlaylistId = currentPlaylist.id;
	    			Playlist playlist = null;
	   	        	// All four ids are passed to getStringArray, so each must name a string array
	   	        	// resource.
	   	        	final int filesResId = 
	   	        			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	   	        	final int titlesResId = 
	   		        			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);	    	        	
	   	        	final int descriptionsResId = 
	   	        			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	final int trackTypesResId = 
		        			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// An empty filename turns off auto-save; a null filename still passes here and
		        	// is then rejected by savePlaylist with ERROR_SAVING.
		        	if ("".equals(filename) == false) {
		        		autoSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	}      	
					// Cancel checked before building; it reports CANCELLED_EXPANDING with the
					// current playlist's id.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, currentPlaylist.id);
			    		playlist = null;
			    	} else if (currentPlaylist != null) {			        		
			    		Resources res = getResources();
			    		if (res != null) {
			        		// The builder copies id, name, type, label, options and extra from the
			        		// current playlist, so the result keeps its identity while tracks from
			        		// the four arrays are added.
			        		playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
			        		if (playlistExpander != null) {
			        			final String[] expandedFiles = res.getStringArray(filesResId);
			        			final String[] expandedTitles = res.getStringArray(titlesResId);
			        			final String[] expandedDescriptions = res.getStringArray(descriptionsResId);
			        			final String[] expandedTrackTypes = res.getStringArray(trackTypesResId);
			        			playlistExpander.type = currentPlaylist.type;
			        			playlistExpander.label = currentPlaylist.label;
			        			playlistExpander.options = currentPlaylist.options;
			        			playlistExpander.extra = currentPlaylist.extra;
			        			playlist = playlistExpander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();				        				
			        		}		
			    		}
		    		}
			    	// Checked again after building; a cancel already reported above is not
			    	// broadcast twice.
			    	if (cancelRequested) {
			    		// Already reported when the cancel was seen before building.
			    	} else if (playlistExpander != null && playlistExpander.isRunning()) {					    		
		 				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, currentPlaylistId);
			    	} else if (playlist != null) {
		 				setStatus(PlaylistStatus.EXPANDED);
		 				if (playlist != null) {
			 				Intent intent1  = new Intent();
				 			intent1.setAction(ACTION_PLAYLIST_EXPANDED);
				 			intent1.addCategory(Intent.CATEGORY_DEFAULT);
				 			setCurrentPlaylist(playlist);
				 			intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);     			
				 			sendBroadcast(intent1);		    		
		 				}		    		
		    			if (autoSave) {
		  		        	savePlaylist(playlist, filename);
		    			}
			    	} else {
		 				setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, currentPlaylistId);
			    	}
	       		} else {
	 				setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
	       		}				
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again after it validates its arguments.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
		        // cancelling is handled in onStartCommand
			}
		}		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			final String action = intent.getAction(); 
		    if (ACTION_CANCEL.equals(action)) {			    	
		    	// Marks the loader and expander cancelled right away, on the main thread, while
		    	// the worker may be blocked in load or build; stopSelf then leads to onDestroy.
		    	cancelRequested = true;
		    	if (playlistStorage != null) {
		          playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	if (playlistExpander != null) {
		    		playlistExpander.cancel();
		    	}
		    	stopSelf();		    	
		    }	    	
		}
	    // The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
	    // does nothing.
	    return super.onStartCommand(intent, flags, startId);
	}

}
