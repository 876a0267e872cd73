/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist with track arrays from
 * string-array resources, and SAVE writes the current playlist to a file. Each step records its
 * status in a field and commits it to a private SharedPreferences file, so the static readStatus
 * helpers can query progress from elsewhere. Results go out as broadcasts, and a loaded or
 * expanded playlist is kept in the static currentPlaylist. EXPAND and SAVE read that static, so
 * they need an earlier LOAD or setCurrentPlaylist call. CANCEL is handled in onStartCommand on the
 * main thread so it can reach work already running.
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
import com.mivorio.dev647204.app656641.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio187120_PlaylistManager extends IntentService
{
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays true for this service instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Last value passed to setStatus; broadcast STATUS extras are built from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the loader and builder in use so CANCEL and onDestroy can reach them from another
	 * thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;

	/**
	 * Static, so it outlives each service instance and is shared by LOAD, EXPAND, SAVE and outside
	 * callers.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file loads completely and passes the age test. Example: with
	 * maxAgeMillis 86400000 and a timestamp two hours old, age is 7200000, within the limit, so
	 * the result is FRESH; a future timestamp gives a negative age and STALE. A maxAgeMillis of 0
	 * or less skips the test. If the loader ends cancelled or still running, the status stays at
	 * the caller's LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist p = null;
		loader = new PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// The time is taken before loading, so time spent loading does not add to the
				// measured age.
				long checkedLastModified = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.isRunning())
				{
					long age = checkedLastModified - loader.timestamp; 
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						p = this.loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
					else this.setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e1)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored text names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one setStatus writes.
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist p) 
	{
		currentPlaylist = p;
	}
	
	public Radio187120_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio187120_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can act while onHandleIntent
	 * is busy; the intent is still passed to super and queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if ("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null) loader.state = LoaderState.CANCELLED;
				if (builder != null) builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager.action.LOAD".equals(action))
			{
				// Stored first so isLoadingOrExpanding is true for the whole load.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				Playlist loadedPlaylist = null;
				if (filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked before the result, so a playlist that finished
					// loading just before a cancel is dropped and CANCELLED_LOADING is reported.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast goes out, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is NOT_FOUND, STALE, ERROR_LOADING, or LOADING if the
						// loader stopped without finishing, so receivers can tell why nothing
						// loaded.
						broadcastIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager.action.EXPAND".equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist
				// partway through the build.
				Playlist savedPlayList = currentPlaylist;
				if (savedPlayList == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				else
				{
					final String playlistId = savedPlayList.id;
						
					// All four ids must be supplied: 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test; savePlaylist then reports
					// ERROR_SAVING.
					boolean saveFile = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist playlist = null;
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (savedPlayList != null)
					{
						Resources res = this.getResources();
						if (res != null)
						{
							builder = new PlaylistBuilder(savedPlayList.id, savedPlayList.name);
							if (builder != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Copies the source metadata so the expanded playlist keeps the
								// original timestamp and source.
								builder.timestamp = savedPlayList.timestamp;
								builder.sourceUrl = savedPlayList.sourceUrl;
								builder.sourceType = savedPlayList.sourceType;
								builder.sourceExtra = savedPlayList.sourceExtra;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Only the early branch sets this status, so this check stops a second cancel
					// broadcast.
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Cancellation was already reported before building.
					}
					else if (builder != null && builder.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						// EXPANDED is stored before the broadcast; an optional save then moves the
						// status to SAVING and SAVED, so isSavingOrExpanding stays true
						// throughout.
						this.setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveFile)
						{
							// Runs after the EXPANDED broadcast on the same worker thread, so its
							// own SAVED or ERROR broadcast follows.
							this.savePlaylist(playlist, filename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
			}
			else if ("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager.action.SAVE".equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Wraps the playlist in a new loader and writes it. Storing it in the loader field lets
	 * onDestroy see it; onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * STATUS comes from the current field, so callers set the status before calling; FILENAME and
	 * PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy()
	{
		// Skips the loader while the status is SAVING, so a save in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = LoaderState.CANCELLED;
		if (builder != null && (builder.isRunning() || builder.isPending())) builder.cancel();
		super.onDestroy();
	}

}
