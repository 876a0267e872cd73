/*
 * A background service that loads, expands and saves one shared playlist in response to LOAD,
 * EXPAND, SAVE and CANCEL intents. onHandleIntent runs one request at a time on the worker thread.
 * LOAD reads a file through a PlaylistLoader. EXPAND rebuilds the current playlist from
 * string-array resources through a PlaylistBuilder and can save it afterwards. SAVE writes the
 * current playlist to a file. The result is kept in the static currentPlaylist, each setStatus
 * call also writes the status to private SharedPreferences for the static query methods, and
 * outcomes go out as broadcasts. CANCEL is handled on the main thread in onStartCommand, which
 * flags the worker and cancels the active loader or builder.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio187112_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives this service instance and can be read through getPlaylist.
	 * It is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, sent as the STATUS extra of error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio187112_PlaylistManager() {
		super("Radio187112_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the loader finishes without failing or being cancelled and its
	 * timestamp is within maxAge. A maxAge of zero or less turns the age check off. With maxAge
	 * 86400000 and a file stamped 90000000 ms before now, age exceeds maxAge, so the status
	 * becomes STALE and null is returned. A timestamp in the future (negative age) also counts as
	 * stale.
	 */
	private Playlist loadPlaylist(String f, long maxAge) {
		Playlist p = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the time the load takes is not counted toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, f);
				// On failure or cancellation the status stays LOADING and null is returned.
				if (!playlistLoader.hasFailed() && !playlistLoader.isCancelled()) {
					long age = now - playlistLoader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because it is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Reads the status persisted by setStatus, so any component can query it without a reference
	 * to the service. Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null && p.contains("STATUS")) {
			status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
	 * error broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist p, String f) {
		if (p != null && f != null && !"".equals(f)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, f);
					setStatus(PlaylistStatus.SAVED);

					Intent bc = new Intent();
					bc.setAction("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bc.addCategory(Intent.CATEGORY_DEFAULT);
					bc.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", f);
					sendBroadcast(bc);

					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(f, null);
	}

	/**
	 * commit() writes synchronously, so the stored status is current before any broadcast that
	 * follows it is sent.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences p = getSharedPreferences("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager", MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor ed = p.edit();
			if (ed != null) {
				ed.putString("STATUS", s.name());
				ed.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the status first.
	 */
	private void broadcastError(String f, String id) {
		Intent bc = new Intent();
		bc.setAction("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager.broadcast.ERROR");
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", status.name());
		if (f != null) {
			bc.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", f);
		}
		if (id != null) {
			bc.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(bc);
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
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a write in progress can finish. A running
		// or pending expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link
	 *            android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String f = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 × 60 × 60 × 1000.
				final long maxAge = intent.getLongExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);	// 1-day refresh default
				if (f != null && !"".equals(f)) {
					Playlist p = loadPlaylist(f, maxAge);
					// Cancellation wins over a loaded playlist, so a load that completed after a
					// cancel request is discarded.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(f, null);
					} else if (p != null) {
						if (p != null) {
							Intent bc = new Intent();
							bc.setAction("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							bc.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", f);
							sendBroadcast(bc);
						}
					} else {
						// Reached when the file was stale, missing or unreadable, or when the
						// loader failed, in which case the status is still LOADING.
						Intent bc = new Intent();
						bc.setAction("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bc.addCategory(Intent.CATEGORY_DEFAULT);
						bc.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", status.name());
						bc.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", f);
						sendBroadcast(bc);
					}
				} else {
					// A missing or empty file name is reported as a load error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(f, null);
				}
			} else if ("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = currentPlaylist;
				if (p != null) {
					final String id = p.id;
					// Resource ids default to 0 when the extras are absent.
					final int audio_ref = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_ref = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_ref = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int track_types_ref = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String f = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
					// An empty file name turns saving off. A null name does not, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean save_after_expand = "".equals(f) ? false: intent.getBooleanExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						p = null;
						return;
					} else {
						Resources r;
						if (p != null && (r = getResources()) != null) {
							// The new builder takes the current playlist's id and name, and the
							// next lines copy its timeouts, retries and flags. The tracks come
							// from the four resource arrays.
							playlistExpander = new Playlist.PlaylistBuilder(p.id, p.name);
							if (playlistExpander != null) {
								String[] files = r.getStringArray(audio_ref);
								String[] titles = r.getStringArray(titles_ref);
								String[] desc = r.getStringArray(descriptions_ref);
								String[] track_types = r.getStringArray(track_types_ref);
								Playlist.PlaylistBuilder builder = playlistExpander;
								builder.connectTimeout = p.connectTimeout;
								builder.retries = p.retries;
								builder.readTimeout = p.readTimeout;
								builder.flags = p.flags;
								p = builder.addTracks(files, titles, desc, track_types).build();
							} else {
								p = null;
							}
						} else {
							p = null;
						}
					}
					// Builder cancellation takes precedence over a built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent bc = new Intent();
							bc.setAction("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							bc.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(bc);
						}
						// The save runs after the EXPANDED broadcast, so the status moves through
						// EXPANDED, SAVING and then SAVED or ERROR_SAVING.
						if (save_after_expand) {
							savePlaylist(p, f);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// EXPAND needs a current playlist, normally set by an earlier LOAD or by
					// setPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String f = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, f);
			} else if ("com.mivorio.dev647204.app656641.Radio187112.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Cancel the download (if possible).
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, before it is queued, so a CANCEL reaches
		// the loader or builder while another request is still running. stopSelf leads to
		// onDestroy. The intent is still passed to super and queued, and onHandleIntent then
		// ignores it.
		if (intent != null && "com.mivorio.dev647204.app656641.Radio187112.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
