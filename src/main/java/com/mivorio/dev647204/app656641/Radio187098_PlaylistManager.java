/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist file, EXPAND rebuilds the current playlist with tracks from string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus in
 * SharedPreferences, so other components can poll it through the static readStatus helpers without
 * a service instance. The result is kept in the static currentPlaylist, and the outcome is
 * announced by broadcast. EXPAND and SAVE work on whatever currentPlaylist holds, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is caught in onStartCommand on the main thread, so it
 * can interrupt work that is already running.
 */
package com.mivorio.dev647204.app656641;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio187098_PlaylistManager extends IntentService {
	/**
	 * Last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast put it
	 * in their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and builder in use, plus the cancelled flag, are volatile because onStartCommand
	 * and onDestroy change them on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and can be read by other classes
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Radio187098_PlaylistManager() {
		super("Radio187098_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the load is not cancelled, has not failed and is fresh.
	 * Otherwise it returns null, and the status is STALE, NOT_FOUND or ERROR_LOADING. On cancel or
	 * hasFailed the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						// Verify that playlist is not too old
						long age = now - loader.timestamp;
						// A max age of 0 or less turns the check off. A negative age (timestamp in
						// the future) counts as stale. Example: with the 86,400,000 ms default, a
						// file stamped 25 hours ago has age 90,000,000, so the status is STALE.
						if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
							playlist = loader.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * The stored string must be a PlaylistStatus name, as setStatus writes it. Returns UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			String key = "STATUS";
			if (prefs.contains(key)) {
				status = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success the status is SAVED, PLAYLIST_SAVED is broadcast, and the method returns early. A
	 * null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Let any interested parties know that the playlist has been saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);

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
	 * The in-memory field and the persisted copy are updated together. commit writes
	 * synchronously, so a readStatus call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * The STATUS extra reads the field, so callers set the error status before calling. The
	 * filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Let any interested parties know that an error has occurred
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast(broadcastIntent);

	}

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
		// While SAVING, the loader is left untouched. Otherwise a pending or running load is
		// marked CANCELLED. A pending or running builder is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
				// The default max age is 1000*60*60*24 = 86,400,000 ms, which is one day.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load, since CANCEL can arrive from the
					// main thread mid-load. A playlist loaded in the meantime is then discarded.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Let any interested parties know that the playlist has been loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// The STATUS extra tells receivers why loading failed: STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING if the loader failed without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already in currentPlaylist.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final Playlist originalPlaylist = playlist;
					String playlistId = originalPlaylist.id;
					// Callers must supply all four array resource ids. The 0 defaults do not name
					// a resource.
					int filesResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// Only a non-empty filename enables saving. A null filename still passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					// A cancel that arrived before building reports CANCELLED_EXPANDING and leaves
					// currentPlaylist unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The new playlist keeps the original id, title, description,
								// image, author and info. Only its tracks come from the resource
								// arrays.
								builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if (builder != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									builder.description = originalPlaylist.description;
									builder.image = originalPlaylist.image;
									builder.author = originalPlaylist.author;
									builder.info = originalPlaylist.info;
									expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Let any interested parties know how expanding ended
					if (builder != null && builder.isCancelled()) {
						// A builder cancel takes precedence over any built result, so
						// currentPlaylist keeps the unexpanded playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// Let any interested parties know that the playlist has been expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving starts only after the expanded playlist has been installed and
						// broadcast. savePlaylist then moves the status from EXPANDED to SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, so CANCEL flags the
    	// running work at once. The intent is still passed to super, and onHandleIntent treats it
    	// as a no-op.
    	if (intent != null) {
    		String action = intent.getAction();
			if ("com.mivorio.dev647204.app656641.Radio187098.PlaylistManager.action.CANCEL".equals(action)) {
    			cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (builder != null) {
    				builder.cancel();
    			}
    			// Stopping the service leads to onDestroy, which cancels the loader and builder
    			// again.
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

}
