/*
 * Runs playlist work on the IntentService worker thread, one request at a time: LOAD reads a saved
 * playlist and checks its age, EXPAND rebuilds the current playlist with tracks from four resource
 * string arrays and can then save it, and SAVE writes the current playlist to a file. The one
 * static playlist is the state the requests share: LOAD and EXPAND replace it, and EXPAND and SAVE
 * read it. Each step records a status both in a field and in private SharedPreferences, so the
 * static helpers can query progress from any Context. CANCEL is acted on in onStartCommand on the
 * main thread, which sets a flag and cancels the active loader or builder. Outcomes are sent as
 * broadcasts carrying filename, playlist ID or status extras.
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
 * Background service that loads, expands and saves playlists and reports
 * the outcome by broadcast.
 */
public class Radio187113_PlaylistManager extends IntentService {

	/**
	 * The name given to super is used by IntentService for its worker thread.
	 */
	public Radio187113_PlaylistManager() {
		super("Radio187113_PlaylistManager");
	}

	/**
	 * Static so the playlist outlives any one service instance; outside code reaches it only
	 * through the two accessors below.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL request, and nothing here resets it, so every later LOAD or EXPAND
	 * handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Load and save both replace this one loader, so onStartCommand and onDestroy always act on
	 * whichever ran last.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Updates the field and the stored value together; commit() writes synchronously, so a
	 * getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	};

	/**
	 * Returns UNKNOWN until the first setStatus call has stored a value.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs!=null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)); 
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)); 
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.EXPANDING); 
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the data is
	 * young enough, setting FRESH in that case. Otherwise it sets STALE, NOT_FOUND or
	 * ERROR_LOADING and returns null, or leaves the caller's LOADING status unchanged when the
	 * loader failed or was cancelled without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader!=null) {
			try {
				// The time is read before loading, so the time spent reading the file does not
				// count toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// if maxage is 0 or less then assume no age constraint
					long actualAgeMillis = now - playlistLoader.timestamp;
					// With the default limit of 86,400,000 ms, a file saved 172,800,000 ms earlier
					// counts as STALE. A timestamp in the future gives a negative age and is also
					// stale, unless the limit is 0 or less.
					if ((maxAgeMillis <= 0) || (actualAgeMillis >= 0 && actualAgeMillis <= maxAgeMillis)) {
						result = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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
	 * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader!=null) {
				try {
					playlistLoader.save(this, filename);
					// now saved
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(i);
					// The early return keeps a successful save from reaching the error path below.
					return;
				} catch(IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The error broadcast carries the current status, so each caller calls setStatus first and
	 * receivers can tell which kind of failure occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		// create intent to broadcast failed
		Intent i = new Intent();
		i.setAction("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", status.name());
		if (filename!=null) {
			i.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId!=null) {
			i.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			String action = intent.getAction();
			if ("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				// clear current request.
				if (playlistLoader!=null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander!=null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// cancel outstanding load/expand requests.
		// don't allow save to be cancelled
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander!=null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
				// The default age limit is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
				if (filename!=null && !"".equals(filename)) {
					// load playlist from device.
					Playlist result = loadPlaylist(filename, maxAgeMillis);
					// Cancelling by any route, whether the service flag, the loader or the
					// builder, is reported as CANCELLED_LOADING rather than as a load result.
					if (!cancelled
							&& (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (result!=null) {
							if (result!=null) {
								// broadcast loaded
								Intent i = new Intent();
								i.setAction("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so a
								// receiver calling getCurrentPlaylist sees the new one.
								currentPlaylist = result;
								i.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(i);
							}
						} else {
							// broadcast not loaded, error
							Intent i = new Intent();
							i.setAction("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the input fixed even if setCurrentPlaylist is called while
				// the expansion runs.
				Playlist exPlaylist = currentPlaylist;
				if (exPlaylist!=null) {
					final String exPlaylistId = exPlaylist.id;
					int filesResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns saving off. A null filename still reads the
					// flag, and savePlaylist then reports ERROR_SAVING.
					final boolean saveWhenFinished = !("".equals(filename))
							? intent.getBooleanExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
							: false;
					Playlist newPlaylist = null;
					if (cancelled) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, exPlaylist.id);
					} else if (exPlaylist!=null) {
						Resources resources = getResources();
						if (resources != null) {
							// expand current playlist from resources.
							playlistExpander = new Playlist.PlaylistBuilder(exPlaylist.id, exPlaylist.name);
							if (playlistExpander!=null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = exPlaylist.description;
								playlistExpander.category = exPlaylist.category;
								playlistExpander.author = exPlaylist.author;
								playlistExpander.image = exPlaylist.image;
								newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The checks run in a fixed order: the service flag, then the builder's own
					// cancel state, then the result.
					if (cancelled) {
						// already reported as CANCELLED_EXPANDING above
					} else if(playlistExpander!=null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, exPlaylistId);
					} else if (newPlaylist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						// broadcast expanded
						if (newPlaylist!=null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							i.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(i);
						}
						// Try to save the expanded playlist under the filename requested
						if (saveWhenFinished) {
							// Saving runs after EXPANDED has already been broadcast, so a failed
							// save sends a separate ERROR_SAVING broadcast.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, exPlaylistId);
					}
				} else {
					// With no current playlist there is neither a filename nor an ID to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again when its arguments are valid, and sets
				// ERROR_SAVING when they are not.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else
				if ("com.mivorio.dev647204.app656641.Radio187113.PlaylistManager.action.CANCEL".equals(action)) {
					// cancellation is handled in onStartCommand
				}
		}
	}
}
