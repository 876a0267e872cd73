/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist with tracks from four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * progress through the static status queries. Results go out as broadcasts carrying the filename,
 * the status or the playlist id. The static currentPlaylist carries the loaded or expanded
 * playlist between intents and feeds EXPAND and SAVE, while a CANCEL intent is acted on in
 * onStartCommand on the main thread.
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

public class Radio187111_PlaylistManager extends IntentService {

	/**
	 * Shared-preferences file in which setStatus stores the enum name under the key "STATUS".
	 */
	static final String PLAYLIST_MANAGER_PREFS = 
			"com.mivorio.dev647204.app656641.Radio187111.PlaylistManager";

	public static final String 
			PLAYLIST_MANAGER_ACTION_CANCEL = 
				"com.mivorio.dev647204.app656641.Radio187111.PlaylistManager.action.CANCEL",
			PLAYLIST_MANAGER_BROADCAST_ERROR = 
				"com.mivorio.dev647204.app656641.Radio187111.PlaylistManager.broadcast.ERROR";
	
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND = 
			"com.mivorio.dev647204.app656641.Radio187111.PlaylistManager.action.EXPAND",
			PLAYLIST_MANAGER_BROADCAST_SAVED = 
				"com.mivorio.dev647204.app656641.Radio187111.PlaylistManager.broadcast.PLAYLIST_SAVED";
			
	/**
	 * Static, so it outlives a single service instance; it changes only after a fresh load, a
	 * successful expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread; it holds the loader of the latest load or save.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	/**
	 * Builder of the latest expansion, kept so the main thread can cancel it mid-build.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Maps the name written by setStatus back to the enum; with no stored value it answers
	 * UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
				Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains("STATUS"))
			return PlaylistStatus.UNKNOWN;
		String statusVal = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		return PlaylistStatus.valueOf(statusVal);
	}

	/**
	 * The field feeds the broadcasts, and commit writes synchronously, so a getStatus call from
	 * another component right after sees the new value; the field is still updated when
	 * preferences are unavailable.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
				Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString("STATUS", status.name());
		editor.commit();
	}

	/**
	 * Set only by a CANCEL intent and never cleared, so it stays set for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Always includes the current status name so a receiver can tell which step failed; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onDestroy() {
		// A loader running for a save is left alone, so an in-progress write is not marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
			// Status becomes LOADING before any checks, so polling components see it for the whole
			// load.
			if ("com.mivorio.dev647204.app656641.Radio187111.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
				// Default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; zero or a
				// negative value turns off the staleness test in loadPlaylist.
				final long maxAge = intent.getLongExtra(
						"com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS",
						1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING,
					// and returns a playlist only in the FRESH case.
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// check if the manager cancelled
					if (cancelled || 
							(playlistFile != null && playlistFile.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// Cancellation wins over the result: even a successfully loaded playlist
						// is dropped and not stored.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Status is not changed here, so the broadcast carries what loadPlaylist
						// left: STALE, NOT_FOUND or ERROR_LOADING.
						Intent playlistNotLoaded = new Intent(); 
						playlistNotLoaded.setAction("com.mivorio.dev647204.app656641.Radio187111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoaded.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoaded.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(playlistNotLoaded);
					} else {
						if (playlist != null) {
							Intent playlistLoaded = new Intent(); 
							playlistLoaded.setAction("com.mivorio.dev647204.app656641.Radio187111.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The static is set before the broadcast goes out, so a receiver that
							// calls getCurrentPlaylist sees the new playlist; the status stays
							// FRESH.
							currentPlaylist = playlist;
							playlistLoaded.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistLoaded);
						}
					}
				}
			} else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion needs a playlist already in memory from a load, an earlier expansion
				// or setCurrentPlaylist.
				Playlist current = Radio187111_PlaylistManager.currentPlaylist;
				String currentPlaylistId;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					currentPlaylistId = current.id;
					final int filesResId = intent.getIntExtra(
							"com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", 0); 
					final int titlesResId = intent.getIntExtra(
							"com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);				
					final String filename = intent.getStringExtra(
							"com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// Only a non-empty filename can enable saving; a null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								"com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);						
					} else {
						Resources resources = null;						
						if (current != null && (resources = getResources()) != null) {
							// The builder takes id and name from the current playlist, then copies
							// title, description, author and trackCount before the resource tracks
							// are added.
							expander = new Playlist.PlaylistBuilder(current.id, current.name);
							if (expander != null) {
								String [] files = resources.getStringArray(filesResId);
								String [] titles = resources.getStringArray(titlesResId);
								String [] descriptions = resources.getStringArray(descriptionsResId);
								String [] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								builder.title = current.title;
								builder.description = current.description;
								builder.author = current.author;
								builder.trackCount = current.trackCount;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).
									build();
							}
						}
					}
					// check if manager cancelled
					if (expander != null && expander.isCancelled()) {
						// The builder may have been cancelled from onStartCommand while build ran,
						// in which case the built result is discarded.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						// When saving follows, the status moves on from EXPANDED to SAVING and
						// then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent playlistExpanded = new Intent(); 
							playlistExpanded.setAction("com.mivorio.dev647204.app656641.Radio187111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistExpanded.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(playlistExpanded);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				}
			} else if ("com.mivorio.dev647204.app656641.Radio187111.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						"com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
				// Saves whatever is in memory; with no current playlist this ends in ERROR_SAVING.
				savePlaylist(Radio187111_PlaylistManager.currentPlaylist, filename);
			} else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The loader is stored in playlistFile while status is SAVING, which is what lets onDestroy
	 * skip cancelling it; an IOException from save ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				boolean error = false;
				try {
					playlistFile.save(this, filename);
				} catch (IOException ex) {
					ex.printStackTrace();
					error = true;
				}
				if (error) {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				} else {
					setStatus(PlaylistStatus.SAVED);
					Intent playlistSaved = new Intent();
					playlistSaved.setAction(PLAYLIST_MANAGER_BROADCAST_SAVED);
					playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSaved.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(playlistSaved);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public Radio187111_PlaylistManager() {
		// The name given to the superclass names the worker thread.
		super("Radio187111_PlaylistManager");
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Captured before reading so the time spent loading does not count toward the age.
				// Example: with the one-day default, a timestamp 90,000,000 ms old gives age
				// 90,000,000 > 86,400,000, so status is STALE and null is returned; a timestamp in
				// the future gives a negative age and is also STALE.
				final long presentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// Returns early; a failed load is marked ERROR_LOADING, a cancelled one is reported by the caller.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// A cancelled load keeps LOADING here; the caller sees isCancelled and sets
					// CANCELLED_LOADING.
					if (!playlistFile.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				final long age = presentTime - playlistFile.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = playlistFile.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Used by other components to read the playlist left by the last successful load or expansion;
	 * may be null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other components put a playlist in place so EXPAND and SAVE can work on it.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio187111_PlaylistManager.currentPlaylist = currentPlaylist;
	}

}
