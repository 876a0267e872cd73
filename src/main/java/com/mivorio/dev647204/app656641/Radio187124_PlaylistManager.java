/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job from the intent action. Each step records a PlaylistStatus both in a field and
 * in private SharedPreferences, so the static getStatus, isLoading, isSaving and isExpanding
 * helpers can read progress from any context. Each outcome is announced by a broadcast carrying
 * filename, playlist id or status extras. The static currentPlaylist passes playlists between
 * jobs: LOAD and EXPAND replace it, EXPAND builds from it, and SAVE writes it out. A CANCEL intent
 * is handled in onStartCommand on the main thread, which flags and cancels the loader or builder
 * the worker is using.
 */
package com.mivorio.dev647204.app656641;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio187124_PlaylistManager extends IntentService
{
	/**
	 * Preference file that holds only the status key, written by setStatus and read by the static
	 * helpers.
	 */
	private static final String PREF_NAME = "com.mivorio.dev647204.app656641.Radio187124.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Assigned on the worker thread and read or cancelled from the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives each service instance; LOAD and EXPAND store results here, and SAVE
	 * and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Last value passed to setStatus; broadcasts copy it into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio187124_PlaylistManager()
	{
		super("Radio187124_PlaylistManager");
	}

	@SuppressWarnings("unused")
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the read was neither cancelled nor failed and the file is not
	 * too old. Otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING recorded, or with
	 * the caller's status left unchanged after a cancel or a failure without an exception.
	 */
	private Playlist loadPlaylist(String name, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The reference time is taken before reading, so the time spent loading is not
				// added to the age.
				long now = System.currentTimeMillis();
				loader.load(this, name);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// A maxAge of 0 or less turns the check off, and a timestamp in the future
					// (negative age) counts as stale. With the default of 86400000 ms (24 h), a
					// file saved 2 h ago has an age of 7200000 and is fresh, while one saved 25 h
					// ago is stale.
					boolean toOld = (maxAge > 0
							&& (age < 0 || age > maxAge));
					if (toOld)
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// for NOT_FOUND to be reported instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so any context can query it without the running
	 * instance. Returns UNKNOWN when nothing is stored; valueOf throws if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(PREF_NAME,
				MODE_PRIVATE);
		if (pref != null)
		{
			if (pref.contains(PREF_STATUS))
			{
				String statusName = pref.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist p, String name)
	{
		// Stays true unless both the write and the SAVED broadcast finish, so every failure path
		// ends in a single ERROR_SAVING report.
		boolean broadcastError = true;
		// A null playlist or a null or empty name skips the write and falls through to the error
		// report below.
		if (p != null && name != null && !"".equals(name))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null)
			{
				try
				{
					loader.save(this, name);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					// Action
					broadcast
							.setAction("com.mivorio.dev647204.app656641.Radio187124.PlaylistManager.broadcast.PLAYLIST_SAVED");
					// Category
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(
							"com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", name);
					sendBroadcast(broadcast);
					broadcastError = false;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (broadcastError)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(name, null);
		}
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, s.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the field, so callers run setStatus first. The filename and
	 * id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		// Action
		broadcast
				.setAction("com.mivorio.dev647204.app656641.Radio187124.PlaylistManager.broadcast.ERROR");
		// Category
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Status
		broadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS",
				status.name());
		// Filename
		if (filename != null)
		{
			broadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(broadcast);

	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts here too, because an expand job can go on to save in the same run.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A running loader is left alone during a save so the write is not cut short. Otherwise a
		// pending or running load is marked cancelled, and an active builder is cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null)
		{
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist = null;

		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev647204.app656641.Radio187124.PlaylistManager.action.LOAD"
					.equals(action))
			{
				// If loadPlaylist returns null after a failure without an exception, LOADING stays
				// the reported status.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours.
				final long maxAge = intent
						.getLongExtra(
								"com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
					// Checked after the load, because a CANCEL can set these from the main thread
					// while loadPlaylist runs.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								// Action
								broadcast
										.setAction("com.mivorio.dev647204.app656641.Radio187124.PlaylistManager.broadcast.PLAYLIST_LOADED");
								// Category
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static is updated before the broadcast, so receivers that
								// call getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								broadcast
										.putExtra(
												"com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
												filename);
								sendBroadcast(broadcast);
							}
						}
						else
						{
							// Not loaded
							Intent broadcast = new Intent();
							// Action
							broadcast
									.setAction("com.mivorio.dev647204.app656641.Radio187124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							// Category
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers the reason: STALE, NOT_FOUND, ERROR_LOADING, or
							// LOADING when the loader failed without throwing.
							broadcast.putExtra(
									"com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS",
									status.name());
							broadcast
									.putExtra(
											"com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev647204.app656641.Radio187124.PlaylistManager.action.EXPAND"
					.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the static playlist; without one, ERROR_EXPANDING is
				// reported with a null id.
				final Playlist p = currentPlaylist;
				String expandedPlaylistId = null;
				if (p != null)
				{
					expandedPlaylistId = p.id;
					// Each of the four ids is passed straight to getStringArray below, so the
					// caller must supply a string-array id for each.
					int filesId = intent
							.getIntExtra(
									"com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesId = intent
							.getIntExtra(
									"com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsId = intent
							.getIntExtra(
									"com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesId = intent
							.getIntExtra(
									"com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename = intent
							.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
					// An empty filename rules out a save. A null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename)) ? false
							: intent
									.getBooleanExtra(
											"com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					}
					else if (p != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder takes the old playlist's id, title and metadata, so the
							// result keeps that identity, with tracks built from the four resource
							// arrays.
							expander = new Playlist.PlaylistBuilder(p.id,
									p.title);
							if (expander != null)
							{
								String[] files = resources
										.getStringArray(filesId);
								String[] titles = resources
										.getStringArray(titlesId);
								String[] descriptions = resources
										.getStringArray(descriptionsId);
								String[] trackTypes = resources
										.getStringArray(trackTypesId);
								// Copy the playlist's metadata to the builder
								expander.author = p.author;
								expander.info = p.info;
								expander.description = p.description;
								expander.image = p.image;
								playlist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// A cancel seen before building was already reported. A builder cancelled
					// mid-build reports CANCELLED_EXPANDING, and a null result reports
					// ERROR_EXPANDING.
					if (cancelled)
					{
						// Already reported when the cancel was seen before building.
					}
					else if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							// Action
							broadcast
									.setAction("com.mivorio.dev647204.app656641.Radio187124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							// Category
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(
									"com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding)
						{
							// The save runs after EXPANDED is broadcast and moves the status on to
							// SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, p.id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
			}
			else if ("com.mivorio.dev647204.app656641.Radio187124.PlaylistManager.action.SAVE"
					.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist the last LOAD or EXPAND stored; if there is none,
				// ERROR_SAVING is reported.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev647204.app656641.Radio187124.PlaylistManager.action.CANCEL"
					.equals(action))
			{
				// Cancel via onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as the intent arrives, rather than after queued jobs, so
		// it can reach the job the worker is running.
		if (intent != null
				&& "com.mivorio.dev647204.app656641.Radio187124.PlaylistManager.action.CANCEL"
						.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// Stopping leads to onDestroy, which also cancels anything still pending or running.
			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
