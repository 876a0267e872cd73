/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: it loads a
 * playlist file, builds a fuller copy from resource string arrays, or saves the current playlist,
 * and reports each outcome by broadcast. Each step's status goes into a private preferences file,
 * so other components can query progress through the static isLoading, isExpanding and isSaving
 * helpers. A loaded or expanded playlist is published in a static field, and EXPAND and SAVE act
 * on whatever that field holds, so a load (or setCurrentPlaylist) must come first. A cancel
 * request is handled on the main thread as it arrives, and the worker checks for it after each
 * step.
 */
package com.mivorio.dev647204.app656641;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev647204.app656641.Playlist.PlaylistBuilder;
import com.mivorio.dev647204.app656641.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio187097_PlaylistManager extends IntentService {
	
	/**
	 * Name of the private preferences file that keeps the last status, so static queries from any
	 * context can read it without this instance.
	 */
	static final String SPREFS_NAME = "com.mivorio.dev647204.app656641.Radio187097.PlaylistManager";
	static final String SPREFS_KEY_STATUS = "STATUS";

	static final String ACTION_LOAD = "com.mivorio.dev647204.app656641.Radio187097.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev647204.app656641.Radio187097.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev647204.app656641.Radio187097.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev647204.app656641.Radio187097.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev647204.app656641.Radio187097.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev647204.app656641.Radio187097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev647204.app656641.Radio187097.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev647204.app656641.Radio187097.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev647204.app656641.Radio187097.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance and is shared between intent runs and readers
	 * elsewhere in the process.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * In-memory copy of the persisted status, used for EXTRA_STATUS in broadcasts; volatile
	 * because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that is not an enum name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences spManager = ctxWrapper.getSharedPreferences(SPREFS_NAME, Context.MODE_PRIVATE);
		if((spManager != null) && spManager.contains(SPREFS_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(spManager.getString(SPREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that follows
	 * the call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences spManager = getSharedPreferences(SPREFS_NAME, Context.MODE_PRIVATE);
		if(spManager != null) {
			SharedPreferences.Editor spmEditor = spManager.edit();
			if(spmEditor != null) {
				spmEditor.putString(SPREFS_KEY_STATUS, status.name());
				spmEditor.commit();
			}
		}
	}

	/**
	 * The loader and builder currently in use, kept in fields so the main thread can cancel them
	 * while the worker is busy; each load, save or expand replaces them.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set only by a cancel request and not cleared anywhere in this class, so later LOAD and
	 * EXPAND work in the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio187097_PlaylistManager() {
		super("Radio187097_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled before queuing because onHandleIntent runs intents in order and would
		// only reach a cancel after the work it targets; the intent is still queued, and
		// onHandleIntent ignores it.
		if((intent != null) && Radio187097_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(playlistFile != null) {
				playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which repeats the cancel checks for any loader or
			// builder still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	static boolean isLoading(ContextWrapper ctxWrapper) {
		PlaylistStatus actualStatus = getStatus(ctxWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving, so both queries report
		// busy during an expand.
		return (actualStatus == PlaylistStatus.LOADING) ||
			   (actualStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return (getStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper ctxWrapper) {
		PlaylistStatus actualStatus = getStatus(ctxWrapper);
		return (actualStatus == PlaylistStatus.SAVING) ||
			   (actualStatus == PlaylistStatus.EXPANDING);
			   
	}
	
	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while saving, because savePlaylist reuses
		// playlistFile; the builder is cancelled regardless of status.
		if((status != PlaylistStatus.SAVING) &&
		   (playlistFile != null) &&
		   (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if((expander != null) &&
		   (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String	action = intent.getAction();
			if(Radio187097_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Radio187097_PlaylistManager.EXTRA_FILENAME);
				// The default maximum age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				long maxAge = intent.getLongExtra(Radio187097_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (1000l * 60l * 60l * 24l));
				// A missing or empty filename fails at once with ERROR_LOADING; with null, the
				// error broadcast carries no filename extra.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load returns and before publishing, so a
				// cancelled load leaves the current playlist unchanged and overwrites whatever
				// status loadPlaylist set.
				if(cancelled || 
				   ((playlistFile != null) && playlistFile.isCancelled()) || 
				   ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if(loadedPlaylist != null) {
						if(loadedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Radio187097_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast is sent, so receivers
							// can read it through getCurrentPlaylist; the status stays FRESH from
							// loadPlaylist.
							Radio187097_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
							broadcast.putExtra(Radio187097_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// The status sent here is the one loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(Radio187097_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(Radio187097_PlaylistManager.EXTRA_STATUS, status.name());
						broadcast.putExtra(Radio187097_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
			} else if(Radio187097_PlaylistManager.ACTION_EXPAND.equals(action)) {
				// EXPAND builds on the playlist from an earlier load; with none present it ends
				// with ERROR_EXPANDING and an error broadcast with no extras.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				final Playlist expandedPlaylist;
				if(currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// Each id must name a string array resource; getStringArray throws
					// Resources.NotFoundException for an id that does not, including the default
					// 0.
					int  filesId = intent.getIntExtra(Radio187097_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int  titlesId = intent.getIntExtra(Radio187097_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int  descriptionsId = intent.getIntExtra(Radio187097_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int  trackTypesId = intent.getIntExtra(Radio187097_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Radio187097_PlaylistManager.EXTRA_FILENAME);
					// Saving afterwards needs the flag and a filename other than ""; a null
					// filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Radio187097_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						expandedPlaylist = null;
					} else if(currentPlaylist == null) {
						expandedPlaylist = null;
					} else {
						Resources res = getResources();
						if(res == null) {
							expandedPlaylist = null;
						} else {
							// Stored in the field before addTracks and build run, so a cancel
							// arriving meanwhile can reach the builder.
							expander = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if(expander == null) {
								expandedPlaylist = null;
							} else {
								final String[] files = res.getStringArray(filesId),
											   titles = res.getStringArray(titlesId),
											   descriptions = res.getStringArray(descriptionsId),
											   trackTypes = res.getStringArray(trackTypesId);
								// The expanded playlist copies the descriptive fields from the
								// current one; only the tracks come from the resource arrays.
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.category = currentPlaylist.category;
								expander.image = currentPlaylist.image;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Outcomes are checked in this order: a cancel seen before building, then a
					// builder cancelled during the build, then the build result.
					if(status == PlaylistStatus.CANCELLED_EXPANDING) {
						// the cancel was already reported above
					} else if((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// The expanded playlist is published and announced before the optional
						// save, so SAVING and then SAVED or ERROR_SAVING replace EXPANDED.
						if(expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if(expandedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(Radio187097_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Radio187097_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
								broadcast.putExtra(Radio187097_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(broadcast);
							}
							if(saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(Radio187097_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
								intent.getStringExtra(Radio187097_PlaylistManager.EXTRA_FILENAME));
			} else if(Radio187097_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * The time is taken before load, so age = currentTime - timestamp. For example, a file stamped
	 * 90,000,000 ms earlier, checked against the default 86,400,000, gives STALE and null. A
	 * maxAge of zero or less turns the age check off, and a timestamp later than currentTime
	 * counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		playlistFile = new PlaylistLoader();
		
		if(playlistFile != null) {
			try {
				long currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// If the open is cancelled, the status stays LOADING; if it fails, the status
				// becomes ERROR_LOADING. Either way null is returned.
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = currentTime - playlistFile.timestamp;
					if((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						result = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return(result);
	}
	
	/**
	 * Wraps the playlist in a new loader stored in playlistFile; the status is SAVING first, so
	 * onDestroy does not mark this loader cancelled.
	 */
	private void savePlaylist(final Playlist playlist,
									 final String filename) {
		if((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistLoader(playlist);
			if(playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(Radio187097_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Radio187097_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * EXTRA_STATUS is taken from the status field, so callers set the status before calling; a
	 * null filename or playlist id is left out of the broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Radio187097_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio187097_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(Radio187097_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(Radio187097_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
}
