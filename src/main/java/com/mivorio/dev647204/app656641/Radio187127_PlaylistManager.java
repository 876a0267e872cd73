/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that other code reads through
 * getCurrentPlaylist. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static status queries work from any context, even with no service
 * running. Results go out as broadcasts: loaded, not loaded, expanded, saved, or an error carrying
 * the status name. A CANCEL action is handled on the main thread in onStartCommand, where it flags
 * the active loader and builder so the worker's later checks report cancellation instead of a
 * result.
 */
package com.mivorio.dev647204.app656641;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio187127_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * its name is sent in the error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and not cleared afterwards, so once it is set every later LOAD
	 * or EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader, whether it was created for loading or for saving, so that
	 * onStartCommand and onDestroy can flag it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static so the playlist outlives each service instance; it is replaced only after a
	 * successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio187127_PlaylistManager() {
		super("Radio187127_PlaylistManager");
	}

	/*
	  Public (internal) API
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/*
	  Lifecycle and service implementation
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// SAVING is excluded because the loader field then holds the saving loader, so a save is
		// not marked cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// Specify that loading should have been cancelled if it had not already finished
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Specify that expansion should have been cancelled if had not already finished
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread rather than behind the queued worker, so cancellation
		// reaches a load or expansion that is already running.
		if (intent != null && "com.mivorio.dev647204.app656641.Radio187127.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			// Indicate that the loader and/or builder should be cancelled
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
				// The default is 86,400,000 ms, which is 24 hours.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || c_empty.equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading because a CANCEL can arrive while
					// loader.load is running.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
					            broadcast.setAction("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager.broadcast.PLAYLIST_LOADED");
					            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast is sent, so
								// receivers that call getCurrentPlaylist already see it.
								currentPlaylist = playlist;
					            broadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
					            sendBroadcast(broadcast);
							}
						} else {
							// A null result without cancellation is sent with whatever status
							// loadPlaylist left, such as STALE or NOT_FOUND.
							Intent broadcast = new Intent();
				            broadcast.setAction("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				            broadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", status.name());
				            broadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
				            sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean shouldSaveAfterExpanding = false;
				String playlistId = null;
				// Work on a snapshot of the current playlist
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					
					int filesResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
					// A null filename also passes this check, so saving can be requested and then
					// ends in ERROR_SAVING inside savePlaylist.
					if (!c_empty.equals(filename)) {
						shouldSaveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					} else if (sourcePlaylist != null) {	               
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so onStartCommand or onDestroy can cancel it
							// while addTracks is running.
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The new playlist keeps the snapshot's id, name and metadata, and
								// its tracks are added from the four string-array resources.
								expander.title = sourcePlaylist.title;
					            expander.author = sourcePlaylist.author;
								expander.description = sourcePlaylist.description;
					            expander.image = sourcePlaylist.image;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}							
						}
					}
					
					// Checked again after building because a CANCEL can arrive during addTracks,
					// and cancellation takes precedence over a built playlist.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
				            broadcast.setAction("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
				            broadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
				            sendBroadcast(broadcast);
						}
						// Saving runs after the expanded broadcast, moving the status from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (shouldSaveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, null);
				}
			} else if ("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; if none has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager.action.CANCEL".equals(action)) {
				// See also onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and the file is fresh.
	 * Otherwise it returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left
	 * as it was when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Check against the cache date
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageOfLocalFile = now - loader.timestamp;
					// A maxAgeMillis of zero or less turns the age check off. With the default of
					// 86,400,000, a timestamp 1,000 ms before now gives an age of 1,000, so the
					// status is FRESH; a timestamp 2,000 ms in the future gives -2,000, so it is
					// STALE.
					if (maxAgeMillis > 0 && (ageOfLocalFile < 0 || ageOfLocalFile > maxAgeMillis)) {
						// Local file is too old, or date-stamp is invalid
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || c_empty.equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, which is why onDestroy skips cancelling it while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
		            broadcast.setAction("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager.broadcast.PLAYLIST_SAVED");
		            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
		            sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// Written to both the field and preferences; commit writes synchronously, so getStatus
		// sees the value as soon as this returns.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Carries the current status name, plus the filename and playlist id only when they are
	 * non-null, so receivers must handle either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev647204.app656641.Radio187127.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	broadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	broadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
	}
	
    /*
     * Constants
     */
    private static final String c_empty = "";

}
