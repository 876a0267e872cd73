/*
 * Loads, expands and saves the app's playlist in the background, one queued intent at a time on
 * the IntentService worker thread. LOAD reads a playlist file and accepts it only if it is younger
 * than a maximum age. EXPAND builds a new playlist from the current one plus four string-array
 * resources. SAVE writes the current playlist to a file. Each successful result becomes the static
 * currentPlaylist that other components read, and each outcome is announced by a broadcast. Every
 * step records its PlaylistStatus in a field and in private shared preferences, while a CANCEL
 * intent is caught in onStartCommand so it can stop work already under way.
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

public class Radio187126_PlaylistManager extends IntentService {
	// IntentService can perform that action
	private static final String
		ACTION_LOAD     = "com.mivorio.dev647204.app656641.Radio187126.PlaylistManager.action.LOAD";
	private static final String
		ACTION_EXPAND   = "com.mivorio.dev647204.app656641.Radio187126.PlaylistManager.action.EXPAND";
	private static final String
		ACTION_SAVE     = "com.mivorio.dev647204.app656641.Radio187126.PlaylistManager.action.SAVE";
	private static final String
		ACTION_CANCEL   = "com.mivorio.dev647204.app656641.Radio187126.PlaylistManager.action.CANCEL";

	// Broadcast that can be triggered
	public static final String
		BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev647204.app656641.Radio187126.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String
		BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev647204.app656641.Radio187126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String
		BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev647204.app656641.Radio187126.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String
		BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev647204.app656641.Radio187126.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String
		BROADCAST_ERROR               = "com.mivorio.dev647204.app656641.Radio187126.PlaylistManager.broadcast.ERROR";

	// Current status, also persisted to shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Extras passed to the service and its broadcasts
	public static final String
		EXTRA_FILENAME              = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME";
	// Default to 86400000 == 24 hours
	public static final String
		EXTRA_MAX_AGE_MILLISECS     = "com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String
		EXTRA_FILES_RES_ID          = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID";
	public static final String
		EXTRA_TITLES_RES_ID         = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID";
	public static final String
		EXTRA_DESCRIPTIONS_RES_ID   = "com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String
		EXTRA_TRACK_TYPES_RES_ID    = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String
		EXTRA_SAVE_AFTER_EXPANDING  = "com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String
		EXTRA_STATUS                = "com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS";

	private static final String
		EXTRA_PLAYLIST_ID           = "com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID";

	// Shared preferences holding the saved status
	private static final String
		SHARED_PREFS_FILENAME_SAVED_STATUS = "com.mivorio.dev647204.app656641.Radio187126.PlaylistManager";
	private static final String
		SHARED_PREFS_KEY_STATUS            = "STATUS";

	/**
	 * Shared by every instance and read by other components through getCurrentPlaylist; it is
	 * replaced only after a successful load or expand, so a failed attempt leaves the previous
	 * playlist in place.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * The tasks of the intent being handled are kept in fields so onStartCommand and onDestroy,
	 * which run on the main thread, can cancel them while the worker thread is inside load, save
	 * or build; volatile makes those cross-thread writes visible.
	 */
	private volatile Playlist.PlaylistLoader   fileTask = null;
	private volatile Playlist.PlaylistBuilder expandTask = null;
	/**
	 * Set only by a CANCEL intent; onHandleIntent checks it before and after its work.
	 */
	private volatile boolean cancelled = false;


	public Radio187126_PlaylistManager() {
		super("Radio187126_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, unreadable or too old, leaving the reason in status
	 * as NOT_FOUND, ERROR_LOADING or STALE; a loader that ends cancelled or failed without
	 * throwing also returns null and leaves status unchanged.
	 */
	private Playlist loadPlaylist(String isPlaylistFile, long maxLoadAgeMillis) {
		Playlist loadedPlaylist = null;
		fileTask = new Playlist.PlaylistLoader();
		if (null != fileTask) {
			try {
				// The clock is read before loading, so time spent reading does not count toward
				// the file's age.
				long nowMillis = System.currentTimeMillis();
				fileTask.load(this, isPlaylistFile);
				if (false == fileTask.isCancelled() && false == fileTask.hasFailed()) {
					// Read succeeded
					long ageMillis = nowMillis - fileTask.timestamp;
					// A max age of 0 or less turns the check off. Otherwise a timestamp in the
					// future (negative age) or an age over the limit means STALE; e.g. with the
					// 86400000 default, a file written 90000000 ms ago is stale and one written
					// 3600000 ms ago is used.
					if (maxLoadAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxLoadAgeMillis)) {
						// Too old
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = fileTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Static so other components can query the last state without a service instance; returns
	 * UNKNOWN until something is stored. The stored text is written only by setStatus as an enum
	 * name, which valueOf turns back into the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences values = contextWrapper.getSharedPreferences(SHARED_PREFS_FILENAME_SAVED_STATUS, 0);
		if (values != null && values.contains(SHARED_PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(values.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
	 * broadcast, before any file is touched.
	 */
	private void savePlaylist(Playlist playlist, String isPlaylistFile) {
		if (null == playlist || null == isPlaylistFile || "".equals(isPlaylistFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(isPlaylistFile, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Holding the saver in fileTask lets a CANCEL intent reach it, while onDestroy leaves
			// it alone because status is SAVING.
			fileTask = new Playlist.PlaylistLoader(playlist);
			if(null != fileTask) {
				try {
					fileTask.save(this, isPlaylistFile);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, isPlaylistFile);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(isPlaylistFile, null);
				}
			}
		}
	}

	/**
	 * Sets the field and persists the name with commit, which writes synchronously, so readStatus
	 * elsewhere sees the new state once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME_SAVED_STATUS, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status field, so callers must call setStatus first; file
	 * name and playlist id are added only when non-null.
	 */
	private void broadcastError(String isPlaylistFile, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != isPlaylistFile) {
			intent.putExtra(EXTRA_FILENAME, isPlaylistFile);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * service instance and may report the state left by an earlier run.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is under way, so
		// destroying the service does not flag a write in progress; an unfinished expansion is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING && null != fileTask && (fileTask.isPending() || fileTask.isRunning())) {
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expandTask && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	// Handles the intents queued for this service
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so status queries see the load as soon as the worker
				// thread picks up the intent.
				setStatus(PlaylistStatus.LOADING);

				final String isPlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
				// Default to 86400000 == 24 hours
				final long maxLoadAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

				// Try and load data from file
				if (null != isPlaylistFile && false == "".equals(isPlaylistFile)) {
					Playlist playlist = loadPlaylist(isPlaylistFile, maxLoadAgeMillis);

					// Cancellation wins over the result: a playlist that did load is discarded if
					// a CANCEL arrived meanwhile, and a cancelled expand task left from an earlier
					// EXPAND counts too.
					if (true == cancelled
							|| (null != fileTask && true == fileTask.isCancelled())
							|| (null != expandTask && true == expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(isPlaylistFile, null);
					} else if (null != playlist) {
						// Load succeeded
						if (null != playlist) {
							// If Playlist loaded from cache broadcast and done
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast is sent, so receivers
							// calling getCurrentPlaylist get this one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, isPlaylistFile);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Load failed, so notify failure
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers get the reason in the status extra, e.g. STALE for an
						// out-of-date file or NOT_FOUND for a missing one.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, isPlaylistFile);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty file name is an error without reading anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(isPlaylistFile, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the playlist published by an earlier load or expand; with
				// none it ends in ERROR_EXPANDING and an error broadcast without an id.
				final Playlist basePlaylist = currentPlaylist;
				if (null != basePlaylist) {
					final String playlistId = basePlaylist.id;
					// Callers must pass all four array ids: the default 0 is not a valid resource,
					// and getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String isSavePlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a name that isn't empty, but a null name passes
					// this check; savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveExpandedPlaylist = false == "".equals(isSavePlaylistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


					Playlist playlist = null;

					if (true == cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else if (null != basePlaylist) {
						Resources resources = getResources();
						if (null != resources) {
							// The builder takes the base playlist's id and title and below copies
							// author, source, type and flags, so the expanded playlist keeps them
							// and gains the tracks from the four arrays.
							expandTask = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
							if (null != expandTask) {
								final String[] filesArray = resources.getStringArray(filesResId);
								final String[] titlesArray = resources.getStringArray(titlesResId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

								// Expand files into a Playlist
								final Playlist.PlaylistBuilder builder = expandTask;
								builder.author = basePlaylist.author;
								builder.source = basePlaylist.source;
								builder.type = basePlaylist.type;
								builder.flags = basePlaylist.flags;
								playlist = builder
										.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
										.build();
							}
						}
					}

					// Outcomes are checked in order: an early cancel has already been reported, a
					// cancel during the build is reported now, then success, else ERROR_EXPANDING.
					if (PlaylistStatus.CANCELLED_EXPANDING == status) {
						// The cancel was already reported before any expansion started
					} else if (null != expandTask && true == expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != playlist) {
						// Expansion succeeded
						setStatus(PlaylistStatus.EXPANDED);
						if (null != playlist) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after EXPANDED is broadcast, so its SAVING, SAVED or
						// ERROR_SAVING status replaces EXPANDED.
						if (saveExpandedPlaylist) {
							savePlaylist(playlist, isSavePlaylistFile);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds when this intent is handled, including a
				// playlist set through setCurrentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				final String isPlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, isPlaylistFile);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles queued intents one at a time on its worker thread, but
		// onStartCommand runs on the main thread as each arrives, so a CANCEL acts here at once
		// instead of waiting behind the work it should stop.
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != fileTask) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expandTask) {
				expandTask.cancel();
			}

			// stopSelf with no id asks the system to stop the service, which leads to onDestroy
			// and its cleanup.
			stopSelf();
		}
		// The intent is still passed on, so a CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
