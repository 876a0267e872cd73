/*
 * Runs playlist work queued as LOAD, EXPAND and SAVE intents on the IntentService worker thread,
 * one intent at a time, and reports each outcome by broadcast. The result of a load or expand goes
 * into one static playlist that other classes read through getCurrentPlaylist. Each step's status
 * is written to SharedPreferences, so the static query methods can read it from any context. Error
 * broadcasts carry that status, so callers set it before broadcasting. CANCEL is handled in
 * onStartCommand on the main thread, which flags the service, cancels the live loader and builder,
 * and stops the service.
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

public class Radio187099_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it; it
	 * mirrors the value saved under "STATUS".
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recent loader and builder so the main thread can cancel them in
	 * onStartCommand or onDestroy while the worker uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Once CANCEL sets this it stays true for the rest of this service instance, so every later
	 * intent this instance handles sees it.
	 */
	private volatile boolean cancelRequested = false;
	/**
	 * Static, so it outlives the service instance; it is replaced only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist;
	
	public Radio187099_PlaylistManager() {
		super("Radio187099_PlaylistManager");
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only if the load was not cancelled, did not fail, and passed the age
	 * check; otherwise it returns null, with the status showing why, or still LOADING after a
	 * cancel or failure.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis){
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader == null)
			return null;
		try {
			// Taken before loading, so the load time itself does not count towards the file's age.
			long start = System.currentTimeMillis();
			loader.load(this, filename);
			if(loader.isCancelled() || loader.hasFailed()){
				// Was cancelled or error condition
			} else {
				// Check the age and return valid object or an error
				long age = start - loader.timestamp;
				// A maxAgeMillis of zero or less turns the check off; with one day (86400000) and
				// a timestamp two days before start, age is 172800000, so the file is STALE. A
				// timestamp later than start gives a negative age and also counts as stale.
				if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)){
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException e) {
			// File does not exist
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * A missing key gives UNKNOWN; a stored name must match a PlaylistStatus constant, since
	 * valueOf throws otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper c){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must use the same preferences name as setStatus or the two will not see each other's
		// values.
		SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
			if(prefs.contains("STATUS")){
				String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		return status;
	}

	static void setCurrentPlaylist(Playlist p){
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist or a null or empty filename, like an IOException, ends in ERROR_SAVING and
	 * an error broadcast carrying the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if(playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast that the playlist was saved
				Intent playlistSaved = new Intent();
				playlistSaved.setAction("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSaved.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(playlistSaved);
				// Skips the shared error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call that follows in another component already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus s){
		status = s;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor e = prefs.edit();
			if(e != null){
				e.putString("STATUS", s.name());
				e.commit();
			}
		}
	}

	private void broadcastError(String loadFilename, String playlistId){
		// Send the appropriate error broadcast
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager.broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", status.name());
		if(loadFilename != null)
			errorBroadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", loadFilename);
		if(playlistId != null)
			errorBroadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(errorBroadcast);
	}

	static boolean isExpanding(ContextWrapper c){
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c){
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c){
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A loader in the middle of a save is left to finish so the file is not cut short; an active
	 * builder is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING){
			// Cancel any outstanding loads that are not saving a file
			if(loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent action) {
		Playlist builtPlaylist = null;
		if(action != null){
			String actionName = action.getAction();
			if("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager.action.LOAD".equals(actionName)){
				// Load a playlist from disk
				setStatus(PlaylistStatus.LOADING);
				String filename = action.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
				// Default maximum age is one day
				long maxAgeMillisecs = 
					action.getLongExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(filename != null && !"".equals(filename)){
					builtPlaylist = loadPlaylistFile(filename, maxAgeMillisecs);
					
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was built.
					if(cancelRequested || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())){
						// Load was cancelled	
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(builtPlaylist != null){
						if(builtPlaylist != null){
							// Broadcast that the playlist was successfully loaded
							Intent loadedBroadcast = new Intent();
							loadedBroadcast.setAction("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Save the loaded playlist globally before broadcasting that it is loaded
							currentPlaylist = builtPlaylist;
							loadedBroadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedBroadcast);
						}
					} else {
						// Broadcast an error
						Intent notLoadedBroadcast = new Intent();
						notLoadedBroadcast.setAction("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: NOT_FOUND, STALE,
						// ERROR_LOADING, or still LOADING after a loader failure.
						notLoadedBroadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", status.name());
						notLoadedBroadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedBroadcast);
					}
				} else {
					// A missing or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager.action.EXPAND".equals(actionName)){
				// Expand the current playlist and use the resource ids to build a new playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy of the static field, so the rest of the expand uses one playlist even
				// if the field is replaced meanwhile.
				Playlist templatePlaylist = currentPlaylist;
				if(templatePlaylist != null){
					// Keep the id for the error broadcasts
					String templateId = templatePlaylist.id;
					int filesId = action.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = action.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = action.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = action.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveToFilename = action.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving whatever the SAVE_AFTER_EXPANDING extra
					// says; that extra defaults to false.
					boolean saveStream = "".equals(saveToFilename) ? false :
							(action.getBooleanExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A cancel seen before building is reported here; the check further down then
					// skips it so only one error is broadcast.
					if(cancelRequested){
						// Cancelled while expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, null != templatePlaylist ? templatePlaylist.id : null);
					} else if(templatePlaylist != null){
						// Expand the playlist
						Resources r = getResources();
						if(r != null){
							// The id and title go to the constructor and the remaining metadata is
							// copied below; the four resource arrays supply the tracks.
							expander = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.title);
							if(expander != null){
								String[] files = 
									r.getStringArray(filesId);
								String[] titles = 
									r.getStringArray(titlesId);
								String[] descriptions = 
									r.getStringArray(descriptionsId);
								String[] trackTypes = 
									r.getStringArray(trackTypesId);
								// Copy the metadata from the original playlist
								expander.author = templatePlaylist.author;
								expander.description = templatePlaylist.description;
								expander.info = templatePlaylist.info;
								expander.image = templatePlaylist.image;
								// Do the expand
								builtPlaylist = expander.addTracks(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Order matters: an early cancel was already reported, a builder cancelled
					// during the build comes next, and only then is a null result treated as an
					// error.
					if(cancelRequested){
						// Already reported when the cancel was seen before building.
					} else if(expander != null && expander.isCancelled()){
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templateId);
					} else if(builtPlaylist != null){
						setStatus(PlaylistStatus.EXPANDED);
						if(builtPlaylist != null){
							// Broadcast that the playlist was successfully expanded
							Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Save the expanded playlist globally before broadcasting that it is expanded
							currentPlaylist = builtPlaylist;
							expandedBroadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", builtPlaylist.id);
							sendBroadcast(expandedBroadcast);
						}
						// The save runs after the expanded broadcast and reports its own SAVING,
						// then SAVED or ERROR_SAVING, status and broadcast.
						if(saveStream){
							savePlaylist(builtPlaylist, saveToFilename);
						}
					}else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templateId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager.action.SAVE".equals(actionName)){
				// Save the current playlist to file
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, action.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME"));
			} else if("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager.action.CANCEL".equals(actionName)){
				// Nothing to process
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null){
    		String actionName = intent.getAction();
    		if("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager.action.CANCEL".equals(actionName)){
    			cancelRequested = true;
    			if(loader != null)
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if(expander != null)
    				expander.cancel();
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }    
}
