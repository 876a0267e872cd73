/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist with tracks from string-array resources, and
 * SAVE writes the current playlist to a file. The result lives in the static currentPlaylist,
 * which other package code reads and sets through the static accessors, so EXPAND and SAVE act on
 * whatever a prior LOAD or setCurrentPlaylist left there. Each step records a PlaylistStatus both
 * in the volatile status field and in private SharedPreferences, so other components can poll it
 * through readStatus and the isXxx helpers without binding. Outcomes are announced as broadcasts.
 * A CANCEL intent is acted on in onStartCommand on the main thread, setting flags and loader or
 * builder state that the worker checks after its current step returns.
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

public class Radio187103_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
	 * cancel it from the main thread; it is replaced on every load and on every save.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirror of the last value passed to setStatus; broadcasts copy its name into their STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared by every instance of the service and by other classes in the
	 * package, and it outlives a destroyed service.
	 */
	private static Playlist currentPlaylist;

	public Radio187103_PlaylistManager()
	{
		super("Radio187103_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the loader finished without cancelling or failing and the file
	 * is fresh; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves
	 * the caller's LOADING status when the loader cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The clock is read before loading, so age is measured from the start of the load
				// rather than from its end.
				long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					boolean isStale;
					long ageMillis = timeNow - playlistLoader.timestamp;
					// && binds tighter than ||: a non-positive maxAgeMillis disables the check,
					// and otherwise the age must lie between 0 and the limit. With the 24-hour
					// default, a file stamped 25 hours ago is stale, and a timestamp in the future
					// (negative age) also counts as stale.
					if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis)
					{
						isStale = false;
					}
					else
					{
						isStale = true;
					}
					if (isStale)
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only a fresh file is turned into a Playlist; a stale one is read but
						// discarded.
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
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
	 * Reads the status persisted by setStatus and returns UNKNOWN when nothing has been stored
	 * yet; Enum.valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev647204.app656641.Radio187103.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
	 * error broadcast; on success the status becomes SAVED and a PLAYLIST_SAVED broadcast carries
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left over from a LOAD, so a cancel that arrives now targets this
			// save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					saved = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (saved)
		{
			setStatus(PlaylistStatus.SAVED);
			// Broadcast confirmation of save
			Intent confirm = new Intent();
			confirm.setAction("com.mivorio.dev647204.app656641.Radio187103.PlaylistManager.broadcast.PLAYLIST_SAVED");
			confirm.addCategory(Intent.CATEGORY_DEFAULT);
			confirm.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(confirm);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field first, then persists the name with commit(), which writes synchronously,
	 * so a readStatus call made right after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev647204.app656641.Radio187103.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers set the failure status before calling
	 * this; the filename and ID extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		// Prepare the broadcast
		Intent confirm = new Intent();
		confirm.setAction("com.mivorio.dev647204.app656641.Radio187103.PlaylistManager.broadcast.ERROR");
		confirm.addCategory(Intent.CATEGORY_DEFAULT);
		confirm.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			confirm.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null)
		{
			confirm.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(confirm);
	}

	/**
	 * Reads the persisted status rather than an instance field, so it works from any component
	 * without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// While a save is in progress, the loader's state is left alone; otherwise a pending or
		// running loader is marked CANCELLED before the service goes away.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isRunning() || playlistExpander.isPending())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev647204.app656641.Radio187103.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxLoadAge = intent.getLongExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist loaded = loadPlaylist(filename, maxLoadAge);
					// Cancellation is checked only after loadPlaylist returns; a CANCEL flag, a
					// cancelled loader or a cancelled expander all turn the result into
					// CANCELLED_LOADING, even when a playlist was loaded.
					if (!(cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())))
					{
						if (loaded != null)
						{
							// Prepare the broadcast
							if (loaded != null)
							{
								Intent confirm = new Intent();
								confirm.setAction("com.mivorio.dev647204.app656641.Radio187103.PlaylistManager.broadcast.PLAYLIST_LOADED");
								confirm.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only by a successful, uncancelled
								// load.
								currentPlaylist = loaded;
								confirm.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(confirm);
							}
						}
						else
						{
							// The STATUS extra tells receivers why: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the loader stopped without throwing.
							Intent confirm = new Intent();
							confirm.setAction("com.mivorio.dev647204.app656641.Radio187103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							confirm.addCategory(Intent.CATEGORY_DEFAULT);
							confirm.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", status.name());
							confirm.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(confirm);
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
					// A missing or empty filename ends here without reading anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev647204.app656641.Radio187103.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistID = null;
				if (playlist != null)
				{
					// Create an Expanded version of this playlist using the resources in this package
					playlistID = playlist.id;
					final int filesResID = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename also passes this test, since "".equals(null) is false;
					// savePlaylist later rejects null and reports ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled)
					{
						playlist = null;
						PlaylistStatus status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistID);
					}
					else if (playlist == null)
					{
						playlist = null;
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder keeps the current playlist's id, title and metadata, and
							// its tracks come from the four parallel resource arrays.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);

								playlistExpander.description = playlist.description;
								playlistExpander.info = playlist.info;
								playlistExpander.author = playlist.author;
								playlistExpander.image = playlist.image;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					// Cancellation through onStartCommand reaches the builder via cancel(); it is
					// checked only after the build has returned.
					if (!((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// Keep the expanded version as the current playlist
							if (playlist != null)
							{
								Intent confirm = new Intent();
								confirm.setAction("com.mivorio.dev647204.app656641.Radio187103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								confirm.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the loaded one, and the
								// PLAYLIST_EXPANDED broadcast goes out before any save starts.
								currentPlaylist = playlist;
								confirm.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(confirm);
							}
							if (saveAfterExpanding)
							{
								// savePlaylist moves the status from EXPANDED to SAVING and then
								// to SAVED or ERROR_SAVING, and sends its own broadcast.
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
					else
					{
						PlaylistStatus status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if ("com.mivorio.dev647204.app656641.Radio187103.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves currentPlaylist as it stands; if nothing was loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev647204.app656641.Radio187103.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
		// earlier intent is still being handled; the intent is then still queued and reaches the
		// empty CANCEL branch of onHandleIntent.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev647204.app656641.Radio187103.PlaylistManager.action.CANCEL".equals(action))
			{
				// Stop all processing in the IntentService triggered by this intent
				cancelled = true;
				if (playlistLoader != null)
				{
					// The loader is cancelled by setting its state directly, so it stops only
					// where its own code checks that state.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// stopSelf stops the service, which leads to onDestroy and its cancellation of the
				// loader and the expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
