/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * and keeps it in a static field if it is not older than a maximum age. EXPAND rebuilds that
 * static playlist with tracks from four string-array resources and can then save it, and SAVE
 * writes the static playlist to a file. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so other components can poll it through the static
 * helpers. Results go out as broadcasts, and a CANCEL intent is acted on in onStartCommand by
 * flagging the current loader and builder.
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
 * Because this is an IntentService, onHandleIntent runs on a worker thread, while onStartCommand
 * and onDestroy run on the main thread; the volatile fields are what these threads share.
 */
public class Radio187118_PlaylistManager extends IntentService {

	/**
	 * This preferences file holds a single key, STATUS, whose value is the name of a
	 * PlaylistStatus constant.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev647204.app656641.Radio187118.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev647204.app656641.Radio187118.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev647204.app656641.Radio187118.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev647204.app656641.Radio187118.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev647204.app656641.Radio187118.PlaylistManager.action.CANCEL";

	/**
	 * Every broadcast below is sent with CATEGORY_DEFAULT.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev647204.app656641.Radio187118.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev647204.app656641.Radio187118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev647204.app656641.Radio187118.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev647204.app656641.Radio187118.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR_BROADCAST = "com.mivorio.dev647204.app656641.Radio187118.PlaylistManager.broadcast.ERROR";

	private static final String PLAYLIST_MANAGER_FILENAME_EXTRA = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_MANAGER_STATUS_EXTRA = "com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA = "com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * This is a long extra. When it is absent, LOAD uses 24*60*60*1000 = 86,400,000 ms, which is
	 * one day; a value of zero or less turns the age check off.
	 */
	private static final String PLAYLIST_MANAGER_PLAYLIST_MAX_AGE_MILLISECS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_FILES_RES_ID_EXTRA = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * It is static so the loaded or expanded playlist outlives the service instance; LOAD, EXPAND
	 * and setPlaylist replace it, and SAVE and EXPAND read it.
	 */
	private static Playlist playlist = null;
	/**
	 * Both fields are reassigned for each job and read from the main thread by onStartCommand and
	 * onDestroy so they can be cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * It is set by CANCEL and never cleared in this class, so later LOAD intents on the same
	 * instance report cancellation and EXPAND stops before building.
	 */
	private volatile boolean cancelled;
	/**
	 * This in-memory copy of the last status is read by broadcastError and onDestroy; setStatus
	 * keeps it in step with the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio187118_PlaylistManager() {
		super("Radio187118_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * A playlist is returned only when the load was neither cancelled nor failed and the file's
	 * timestamp is within the limit. Otherwise the result is null, with STALE, NOT_FOUND or
	 * ERROR_LOADING set, or with LOADING left in place when the loader cancelled or failed without
	 * an exception.
	 */
	private Playlist loadPlaylist(String fname, long playlistMaxAgeMillis) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the time spent reading does not add to the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, fname);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With the one-day default, a file stamped 25 hours earlier has an age of
					// 90,000,000, which is above 86,400,000, so it is STALE. A timestamp in the
					// future gives a negative age and is also STALE.
					long age = now - loader.timestamp;
					if (playlistMaxAgeMillis > 0L && (age < 0L || age > playlistMaxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.createPlaylist(this);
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
		return p;
	}

	/**
	 * The persisted value is read, so any component with a Context can ask even when no service
	 * instance exists; the result is UNKNOWN if no status was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_MANAGER_STATUS_KEY)) result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setPlaylist(Playlist p) {
		playlist = p;
	}

	/**
	 * This writes p through a loader wrapping it, then sets SAVED and sends PLAYLIST_SAVED with
	 * the file name. A null playlist, a null or empty name, or an IOException ends in ERROR_SAVING
	 * and an error broadcast instead.
	 */
	private void savePlaylist(Playlist p, String fname) {
		boolean success = false;
		if (p != null && fname != null && !"".equals(fname)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, fname);
					// SAVED is set only after save returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					success = true;
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, fname);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fname, null);
		}
	}

	/**
	 * The commit is synchronous, so a getStatus call from another thread right afterwards sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the status before calling; the
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
		if (filename != null) broadcast.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
		if (playlistId != null) broadcast.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, playlistId);
		sendBroadcast(broadcast);
	}

	/**
	 * These helpers report the last persisted status, not whether a service instance is running.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Running or pending work is cancelled on destroy, but the loader is left alone while the
	 * status is SAVING so a write in progress is not flagged.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the name is checked, so the polling helpers report loading
				// straight away.
				setStatus(PlaylistStatus.LOADING);
				String fname = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA);
				long playlistMaxAgeMillis = intent.getLongExtra(PLAYLIST_MANAGER_PLAYLIST_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (fname != null && !"".equals(fname)) {
					Playlist loadedPlaylist = loadPlaylist(fname, playlistMaxAgeMillis);
					// Cancellation is checked after the load returns, so a cancel that arrives
					// during the load ends in CANCELLED_LOADING and any playlist that was read is
					// dropped.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fname, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before broadcasting, so receivers that
								// call getPlaylist get the new playlist.
								playlist = loadedPlaylist;
								broadcast.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, fname);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the loader failed without an
							// exception.
							broadcast.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
							broadcast.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, fname);
							sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fname, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static playlist, so a LOAD or setPlaylist must come
				// first; without one it ends in ERROR_EXPANDING with no extras.
				Playlist taggedPlaylist = playlist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (taggedPlaylist != null) {
					playlistId = taggedPlaylist.id;
					int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA);
					// An empty name turns saving off. A missing name passes this check and is then
					// rejected by savePlaylist with ERROR_SAVING.
					boolean saveOnCompletion = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, taggedPlaylist.id);
						return;
					} else if (taggedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(taggedPlaylist.id, taggedPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// carry the playlist's metadata over to the expanded playlist
								expander.author = taggedPlaylist.author;
								expander.info = taggedPlaylist.info;
								expander.description = taggedPlaylist.description;
								expander.image = taggedPlaylist.image;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel from the main thread during addTracks or build is detected here and
					// takes priority over a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = expandedPlaylist;
							broadcast.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						// Saving happens after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveOnCompletion) {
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
			} else if (ACTION_SAVE.equals(action)) {
				String fname = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA);
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is held, savePlaylist ends in ERROR_SAVING.
				savePlaylist(playlist, fname);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread for every start, so CANCEL takes effect while an earlier intent
	 * is still being handled. The CANCEL intent is still passed to super and queued, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
