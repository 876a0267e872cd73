/*
 * Runs playlist jobs on an IntentService worker thread. LOAD reads a saved playlist file and
 * accepts it only if it is young enough. EXPAND rebuilds the current playlist from four
 * string-array resources, and SAVE writes the current playlist to a file. Results go out as
 * default-category broadcasts, and the loaded or expanded playlist is kept in a static field that
 * other code reads through getCurrentPlaylist. Each status change is also written to shared
 * preferences, so the static helpers can report progress from any context, while CANCEL is acted
 * on at once in onStartCommand.
 */
package com.mivorio.dev647204.app656641;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio187133_PlaylistManager extends IntentService {
	private static final String pkg = "com.mivorio.dev647204.app656641.Radio187133";
	public static final String ACTION_CANCEL = pkg + ".PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = pkg + ".PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = pkg + ".PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = pkg + ".PlaylistManager.action.SAVE";
	
	public static final String BROADCAST_ERROR = pkg + ".PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = pkg + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = pkg + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = pkg + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = pkg + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String PREFS_NAME = pkg + ".PlaylistManager";
	
	private static final String PREF_NAME_STATUS = "STATUS";
	
	/**
	 * Shared across the process: LOAD and EXPAND replace it on success, EXPAND reads it as its
	 * source, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * These helpers read the persisted status instead of an instance field, so callers need no
	 * reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus stat = readStatus(c);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus stat = readStatus(c);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when the preference was never written; otherwise the stored enum name is
	 * turned back into its constant with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(Radio187133_PlaylistManager.PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(PREF_NAME_STATUS))
				stat = PlaylistStatus.valueOf(prefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}
	
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread, and each side reads what the other writes.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	

	public Radio187133_PlaylistManager() {
		super("Radio187133_PlaylistManager");
	}

	@Override public void onCreate() { super.onCreate(); }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles queued intents one at a time, so a CANCEL sent through the queue
		// would wait until the running load or expand finished; acting here flags the running job
		// immediately and stops the service.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued, and onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxfileage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxfileage);
					// Checked after loadPlaylist returns, so a cancel that arrived mid-load wins
					// over any playlist it produced, and that playlist is never published.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent message = new Intent();
			    			message.setAction(BROADCAST_PLAYLIST_LOADED);
			    			message.addCategory(Intent.CATEGORY_DEFAULT);
			    			currentPlaylist = playlist;
			    			message.putExtra(EXTRA_FILENAME, filename);
			    			sendBroadcast(message);
						}
					}
					else {
						// The status set during loading, such as NOT_FOUND or STALE, is sent so
						// receivers can tell why nothing was loaded.
						Intent message = new Intent();
		    			message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    			message.addCategory(Intent.CATEGORY_DEFAULT);
		    			message.putExtra(EXTRA_STATUS, status.name());
		    			message.putExtra(EXTRA_FILENAME, filename);
		    			sendBroadcast(message);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					boolean saveAfterExpanding = false;
					Playlist tempPlaylist = null;
					final String currentPlaylistID = sourcePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion is only read from the intent when the filename is not
					// the empty string; a missing filename is later rejected by savePlaylist.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						tempPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					}
					else {
						final Resources res = getResources();
						if (res != null) {
							tempPlaylist = null;
							// Kept in the field so a CANCEL handled in onStartCommand or onDestroy
							// can reach the builder while addTracks runs.
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder builder = expander;
								builder.title = sourcePlaylist.title;
								builder.description = sourcePlaylist.description;
								builder.subtitle = sourcePlaylist.subtitle;
								builder.image = sourcePlaylist.image;
								tempPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked again because a cancel can arrive during addTracks; the status test
					// stops the earlier cancel branch from broadcasting the error a second time.
					if (cancelled || (expander != null && expander.isCancelled())) {
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, currentPlaylistID);
						}
					}
					else if (tempPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent message = new Intent();
		    			message.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    			message.addCategory(Intent.CATEGORY_DEFAULT);
		    			currentPlaylist = tempPlaylist;
		    			message.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
		    			sendBroadcast(message);
		    			// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
		    			// and then SAVED or ERROR_SAVING.
		    			if (saveAfterExpanding)
		    				savePlaylist(tempPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override public void onDestroy() {
		// savePlaylist reuses the loader field to write, so during a save that loader is left
		// running.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Returns null unless the file loads without cancel or failure and is young enough, with the
	 * status recording the outcome. With the default limit, a file stamped 2 hours ago gives
	 * fileage 7,200,000 ms, within 86,400,000, so FRESH; one stamped 30 hours ago gives
	 * 108,000,000 ms, so STALE. A maxfileage of zero or less skips the age check, and a timestamp
	 * later than now gives a negative fileage and STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxfileage) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long fileage = now - loader.timestamp;
					if (maxfileage <= 0 || (fileage >= 0 && fileage <= maxfileage)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise a
	 * loader wrapping the playlist writes it and SAVED is broadcast, or ERROR_SAVING on
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
		   			setStatus(PlaylistStatus.SAVED);
	    			Intent message = new Intent();
	    			message.setAction(BROADCAST_PLAYLIST_SAVED);
	    			message.addCategory(Intent.CATEGORY_DEFAULT);
	    			message.putExtra(EXTRA_FILENAME, filename);
	    			sendBroadcast(message);
				}
				catch(IOException iox) {
					iox.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Keeps the in-memory status and the persisted copy in step; commit writes synchronously, so
	 * readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_NAME_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Each error broadcast carries the current status name; filename and playlist id are added
	 * only when not null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent message = new Intent();
        message.setAction(Radio187133_PlaylistManager.BROADCAST_ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(Radio187133_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
        	message.putExtra(Radio187133_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistID != null)
        	message.putExtra(Radio187133_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
        sendBroadcast(message);
	}
}
