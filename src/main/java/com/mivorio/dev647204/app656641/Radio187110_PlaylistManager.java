/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The current playlist is kept in a static field that other code reads and replaces. LOAD reads a
 * file through a PlaylistLoader and rejects it when it is older than a max age. EXPAND rebuilds
 * the current playlist from four string-array resources with a PlaylistBuilder and can then save
 * it. SAVE writes the current playlist to a file. Each step records a PlaylistStatus in the
 * instance and in private SharedPreferences, so static helpers can query progress from other
 * components, and every outcome is announced by a broadcast.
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

public class Radio187110_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances; replaced through setPlaylist or after a successful load or expand,
	 * and read through getPlaylist.
	 */
	static private Playlist playlist;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status;
	/**
	 * The current loader and builder are kept in fields so onStartCommand and onDestroy can cancel
	 * them from the main thread while work is in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent; this class never resets it, so later requests handled by the same
	 * instance also see it as set.
	 */
	private volatile boolean cancelled;

	public Radio187110_PlaylistManager() {
		super("Radio187110_PlaylistManager");
		// Only the in-memory status starts as UNKNOWN; the persisted value stays as it was until
		// setStatus runs.
		this.status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Returns a Playlist only if the loader neither failed nor was cancelled and the file is
	 * within maxAge. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING; on
	 * cancel or a silent failure the status is left as it was.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The current time is read before loading, so time spent loading does not count
				// toward the file's age.
				final long time = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					result = null;
				} else {
					// For example, maxAge 86400000 with a timestamp 90000000 ms old gives fileAge
					// > maxAge, so the file is STALE. A timestamp in the future gives a negative
					// age and is also stale.
					final long fileAge = time - this.loader.timestamp;
					// A non-positive max age accepts the file regardless of its age
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						result = null;
					} else {
						result = this.loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static void setPlaylist(final Playlist newPlaylist) {
		playlist = newPlaylist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. A bad argument or an IOException sets
	 * ERROR_SAVING and sends an ERROR broadcast; success sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(final Playlist aPlaylist, final String filename) {
		boolean savedOK = false;
		if ((aPlaylist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// A new loader wraps the playlist, and storing it in the field lets onStartCommand
			// reach it. onDestroy leaves it alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(aPlaylist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					savedOK = true;
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev647204.app656641.Radio187110.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				} catch (final IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		if (!savedOK) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Reads the persisted status, so callers outside the worker see its last setStatus. Returns
	 * UNKNOWN when there is no preference; valueOf throws if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev647204.app656641.Radio187110.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that follows
	 * it.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev647204.app656641.Radio187110.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS",
						newStatus.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Reports the current status name, so callers must call setStatus first, and every caller
	 * does. The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev647204.app656641.Radio187110.PlaylistManager.broadcast.ERROR");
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
	
	/**
	 * These helpers read the persisted status rather than the field, so they work without an
	 * instance of the service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus si = getStatus(context);
		return ((si == PlaylistStatus.EXPANDING));
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus si = getStatus(context);
		return ((si == PlaylistStatus.LOADING) || (si == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus si = getStatus(context);
		return ((si == PlaylistStatus.SAVING) || (si == PlaylistStatus.EXPANDING));
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
    }

    /**
     * A running loader is marked cancelled unless a save is in progress, so a save is not cut
     * short. The builder is cancelled in every case.
     */
    @Override
    public void onDestroy() {
    	// Cancel any active loading/expansion
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
    	super.onDestroy();
    }
    
	/**
	 * Dispatches on the action; a null intent or an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev647204.app656641.Radio187110.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
				// The default max age, 86400000 ms, is 24 hours.
				final long maxAge = intent.getLongExtra(
						"com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A missing or empty filename sets ERROR_LOADING and sends an error broadcast
				// whose filename extra may be absent.
				if ((filename != null) && (!"".equals(filename))) {
					final Playlist tempPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns and takes priority, so a
					// playlist that did load is discarded.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The static playlist is replaced before the broadcast, so receivers
						// calling getPlaylist see the new one.
						if (tempPlaylist != null) {
							if (tempPlaylist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev647204.app656641.Radio187110.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								playlist = tempPlaylist;
								broadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						} else {
							// The status extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or
							// still LOADING when the loader failed or was cancelled without
							// throwing.
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev647204.app656641.Radio187110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev647204.app656641.Radio187110.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copies the static field into a local, so a concurrent setPlaylist cannot change
				// the source during the build.
				final Playlist sourcePlaylist = playlist;
				if (sourcePlaylist != null) {
					final String oldPlaylistId = sourcePlaylist.id;
					final int defaultResource = 0;
					final int halResourceId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", defaultResource);
					final int titlesResourceId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", defaultResource);
					final int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", defaultResource);
					final int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", defaultResource);
					final String filename = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
					// Saving needs the extra and a filename other than "". A null filename passes
					// this test, then savePlaylist rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename))
						&& intent.getBooleanExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist tempPlaylist = null;
					// A cancel seen before building is reported here, once; the check after the
					// build skips it.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else {
						if (sourcePlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The new playlist keeps the source id, title, author, info,
								// description and image. Its tracks come from the four parallel
								// resource arrays.
								this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
								if (this.expander != null) {
									final String[] hal = resources.getStringArray(halResourceId);
									final String[] titles = resources.getStringArray(titlesResourceId);
									final String[] descriptions = resources.getStringArray(descriptionsResourceId);
									final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
									this.expander.author = sourcePlaylist.author;
									this.expander.info = sourcePlaylist.info;
									this.expander.description = sourcePlaylist.description;
									this.expander.image = sourcePlaylist.image;
									tempPlaylist = this.expander.addTracks(hal, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					if (cancelled) {
						// Already reported when the cancel was seen before building.
					} else if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (tempPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (tempPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev647204.app656641.Radio187110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Publishes the expanded playlist before broadcasting its id.
							playlist = tempPlaylist;
							broadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", tempPlaylist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, and its own status then
						// replaces EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(tempPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev647204.app656641.Radio187110.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set here and again inside savePlaylist when its arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist,
						intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev647204.app656641.Radio187110.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL reaches a loader or
	 * builder that is still running. The CANCEL intent is then queued anyway and handled as a
	 * no-op, and stopSelf leads to onDestroy.
	 */
	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ((intent != null) && ("com.mivorio.dev647204.app656641.Radio187110.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
        	this.cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
        	stopSelf();
        }
    	return super.onStartCommand(intent, flags, startId);
    }	
}
