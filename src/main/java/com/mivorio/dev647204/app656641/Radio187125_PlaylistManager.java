/*
 * Loads a saved playlist from a file, expands the current playlist with tracks from string-array
 * resources, and saves it, reporting each outcome by broadcast. Each request runs on the
 * IntentService worker thread through onHandleIntent, while onStartCommand runs on the main thread
 * for every start, so a cancel intent can flag and cancel the live loader or builder while another
 * request is still being handled. setStatus is the only place that assigns status, and it also
 * writes the value to private shared preferences, so the static helpers can read progress without
 * a service instance. The loaded or expanded playlist lives in a static field that the LOAD,
 * EXPAND and SAVE actions share.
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

public class Radio187125_PlaylistManager extends IntentService {

	public static final String ACTION_CANCEL = "com.mivorio.dev647204.app656641.Radio187125.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.mivorio.dev647204.app656641.Radio187125.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev647204.app656641.Radio187125.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev647204.app656641.Radio187125.PlaylistManager.action.SAVE";
	public static final String BROADCAST_ERROR = "com.mivorio.dev647204.app656641.Radio187125.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev647204.app656641.Radio187125.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev647204.app656641.Radio187125.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev647204.app656641.Radio187125.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev647204.app656641.Radio187125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PREF_STATUS = "STATUS";
	public static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev647204.app656641.Radio187125.PlaylistManager";
	/**
	 * Static, so it outlives this service instance. LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread. It is not reset anywhere, so it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * In-memory copy of the last status set. broadcastError and the not-loaded broadcast read it
	 * for EXTRA_STATUS, so callers set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * A constructor is required, and must call the super <code>IntentService(String)</code> constructor with a name for the worker thread.
	 */
	public Radio187125_PlaylistManager() {
		super("Radio187125_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file loads and is fresh. Otherwise it returns null with the
	 * status set to STALE, NOT_FOUND or ERROR_LOADING, or left as the caller's LOADING on cancel
	 * or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		// Kept in a field so onStartCommand and onDestroy can mark this loader cancelled while
		// load runs.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader == null) {
			// error
		} else {

			try {

				// The time is taken before loading, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if (playlistLoader.isCancelled()) {
					// cancelled
				} else {
					if (playlistLoader.hasFailed()) {
						// error
					} else {
						long playlistAge = 0;

						// check whether the saved playlist is stale
						boolean isStale = false;
						// A maxAgeMillis of zero or less turns the age check off. Example: with
						// the default of 86400000, a file stamped 90000000 ms ago has age
						// 90000000, which exceeds the limit, so it is STALE and null is returned.
						// A timestamp in the future gives a negative age and is also stale.
						if (maxAgeMillis > 0) {
							playlistAge = now - playlistLoader.timestamp;
							isStale = (playlistAge < 0) || (playlistAge > maxAgeMillis);
						}

						if (isStale) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = playlistLoader.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
				}

			} catch (FileNotFoundException e) {
				// no saved copy of playlist exists
				// ignore exception
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;

	}

	/**
	 * Returns UNKNOWN when no status was ever stored. A stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. If either is missing, or save throws
     * IOException, the status becomes ERROR_SAVING and an error broadcast carries the filename. On
     * success it sets SAVED and broadcasts BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean success = false;

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces any earlier loader in the field. Because the status is now SAVING,
            // onDestroy leaves this loader alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            } else {

                try {

                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);

                    success = true;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

	/**
	 * commit writes synchronously, so readStoredStatus called from elsewhere sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);

		if (preferences != null) {
			final SharedPreferences.Editor preferencesEditor = preferences.edit();

			if (preferencesEditor != null) {
				preferencesEditor.putString(PREF_STATUS, status.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * The filename and tag are added only when non-null. The tag travels as EXTRA_PLAYLIST_ID.
	 */
	private void broadcastError(String filename, String tag) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (tag != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, tag);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read only the persisted status, so they work from any ContextWrapper without
	 * binding to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStoredStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started the service. When this method returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {

					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after the load returns. Any of the three flags turns
					// the result into CANCELLED_LOADING, even when a playlist was read.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {

						// The broadcast carries the status loadPlaylist left behind, so receivers
						// can tell a stale file from a missing or unreadable one.
						if (playlist == null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);

						} else {

							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The playlist is stored before the broadcast is sent, so
								// receivers can fetch it through getCurrentPlaylist.
								currentPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}

						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Works on a snapshot of the static field, so a later setCurrentPlaylist does not
				// affect this expansion.
				final Playlist playlist = currentPlaylist;

				if (playlist != null) {

					final String playlistId = playlist.id;
					// A missing resource-id extra defaults to 0, which names no resource, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// A cancel seen before building reports CANCELLED_EXPANDING with the playlist
					// id and leaves expandedPlaylist null.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);

					} else {

						if (playlist == null) {
							// error
						} else {

							Resources resources = getResources();

							if (resources == null) {
								// error
							} else {
								// Kept in a field so a cancel or onDestroy can call cancel on it
								// during addTracks.
								playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

								if (playlistExpander == null) {
									// error
								} else {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									Playlist.PlaylistBuilder builder = playlistExpander;
									// The new playlist keeps the original's id, name, timestamp,
									// description, source and type, and only its tracks come from
									// the four parallel resource arrays.
									builder.timestamp = playlist.timestamp;
									builder.description = playlist.description;
									builder.source = playlist.source;
									builder.type = playlist.type;
									expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}

					}

					// This skips a second error broadcast for a cancel already reported above.
					if (cancelled) {
						// Already reported when the cancel was seen before building.
					} else if ((playlistExpander != null) && playlistExpander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else {

						if (expandedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);

						} else {

							setStatus(PlaylistStatus.EXPANDED);

							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = expandedPlaylist;

								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}

							// The save runs after the expanded broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}

						}
					}

				} else {
					// Without a current playlist there is no id to report, so the error broadcast
					// carries no filename or tag.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel requests are handled in onStartCommand
			}

		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// The loader is left alone while saving, so a save in progress is not marked cancelled on
		// destroy. The builder is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING){
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, which is the only way to reach a
	 * request that onHandleIntent is already working on.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// handles cancelling an in-progress load while onHandleIntent is already running

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (playlistLoader != null) {
                    // Unlike onDestroy, this marks the loader cancelled even during a save.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
