/*
 * Runs playlist load, expand and save requests one at a time on a background thread and reports
 * each outcome as a broadcast. Each request records its progress in a PlaylistStatus. setStatus
 * keeps that status in a field and also commits it to private SharedPreferences, so the static
 * getStatus and is… helpers can read it from any context. The playlist that was loaded or expanded
 * is held in a static field. An expand works on whatever an earlier load left there and can go on
 * to a save. A CANCEL intent is handled in onStartCommand, before it is queued, by flagging the
 * service and the active loader and builder.
 */
package com.mivorio.dev647204.app656641;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev647204.app656641.Playlist.PlaylistBuilder;
import com.mivorio.dev647204.app656641.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Extends IntentService, so onHandleIntent runs on one worker thread, queued intents are handled
 * in arrival order, and the service stops itself once the queue is empty.
 */
public class Radio187100_PlaylistManager extends IntentService
{
	// CONSTANTS
	private static final String U_PREFERENCES_NAME = "com.mivorio.dev647204.app656641.Radio187100.PlaylistManager";

    /**
     * Broadcast actions sent to receivers; every broadcast built here also adds CATEGORY_DEFAULT.
     */
    public static final String U_PLAYLIST_LOADED_ACTION = "com.mivorio.dev647204.app656641.Radio187100.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String U_PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev647204.app656641.Radio187100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String U_PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev647204.app656641.Radio187100.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String U_PLAYLIST_SAVED_ACTION = "com.mivorio.dev647204.app656641.Radio187100.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String U_ERROR_ACTION = "com.mivorio.dev647204.app656641.Radio187100.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Intent extra keys, used both for the requests this service receives and for the broadcasts
	 * it sends.
	 */
	public static final String U_FILENAME_EXTRA = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME";
	public static final String U_MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String U_PLAYLIST_ID_EXTRA = "com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID";
	public static final String U_FILES_RES_ID_EXTRA = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID";
	public static final String U_TITLES_RES_ID_EXTRA = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID";
	public static final String U_DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String U_TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String U_SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String U_STATUS_EXTRA = "com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS";
	
	/**
	 * Request actions that onHandleIntent and onStartCommand check for.
	 */
	public static final String U_LOAD_ACTION = "com.mivorio.dev647204.app656641.Radio187100.PlaylistManager.action.LOAD";
	public static final String U_EXPAND_ACTION = "com.mivorio.dev647204.app656641.Radio187100.PlaylistManager.action.EXPAND";
	public static final String U_SAVE_ACTION = "com.mivorio.dev647204.app656641.Radio187100.PlaylistManager.action.SAVE";
	public static final String U_CANCEL_ACTION = "com.mivorio.dev647204.app656641.Radio187100.PlaylistManager.action.CANCEL";
	
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is used when a LOAD intent
	 * carries no max-age extra.
	 */
	private static final long U_DEFAULT_MAX_AGE = (24 * 60 * 60 * 1000);

	// PUBLIC CONSTRUCTORS
	public Radio187100_PlaylistManager()
	{
		super("Radio187100_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
        // Return the current playlist
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key is absent. A stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
        // Return the playlist manager status

        // Initialise the result
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
        // Check for a status stored in the app's preferences
		SharedPreferences preferences = context.getSharedPreferences(U_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	// DEFAULT STATIC METHODS
	static void setCurrentPlaylist(Playlist playlist)
	{
        // Set the current playlist
		currentPlaylist = playlist;
	}

	// PRIVATE METHODS
	private Playlist loadPlaylist(String filename, long maxAge)
	{
        // Load a playlist file

        // Initialise the result
		Playlist result = null;
        // Allocate the loader
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null)
		{
            try
			{
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();
                // Load the playlist from file
				playlistLoader.load(Radio187100_PlaylistManager.this, filename);
				// A cancelled load sets no status here, so the caller's LOADING status stays in
				// place. A failed load sets ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
                    // Check whether the playlist is still up-to-date
					long age = (now - playlistLoader.timestamp);
					// A maxAge of zero or less turns the freshness check off. With the one-day
					// default, a file stamped 25 hours ago gives an age of 90,000,000, which is
					// more than 86,400,000, so the result is STALE. A timestamp in the future
					// gives a negative age and is also STALE.
					if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
					{
						// Only this branch builds a Playlist; every other outcome returns null.
						result = playlistLoader.createPlaylist(Radio187100_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
                    // Otherwise set status to STALE
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
            // Set the status to NOT_FOUND if the file is not found
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
            // Set the status to ERROR_LOADING if there is
            // a problem loading the file
            catch (IOException e)
			{
				// IOException is caught after FileNotFoundException because it is the supertype,
				// so only other I/O failures reach this block.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null means the playlist was stale, not found, failed, or cancelled. The caller tells
		// these apart by the status field and the cancel flags.
		return result;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and goes straight to
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
        // Save a playlist file
        if ((playlist != null) && !((filename == null) || ("".equals(filename))))
		{
			setStatus(PlaylistStatus.SAVING);
			// The saving loader is stored in playlistLoader, so onDestroy sees status SAVING and
			// leaves this loader uncancelled.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(Radio187100_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					
                    // Broadcast that the playlist has been saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(U_PLAYLIST_SAVED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(U_FILENAME_EXTRA, filename);
					sendBroadcast(broadcastIntent);
					// Returning here skips the error handling below. That handling is reached only
					// on bad arguments or an IOException.
					return;
				}
                catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the new status is on disk before the worker goes on. Other
	 * components polling getStatus then see each step in order.
	 */
	private void setStatus(PlaylistStatus status)
	{
        // Set the playlist manager status and
        // save it to the app's preferences
        this.status = status;
		SharedPreferences preferences = getSharedPreferences(U_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString("STATUS", status.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * The extra carries the current status field, so callers set the status they want reported
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
        // Broadcast an error message
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(U_ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(U_STATUS_EXTRA, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(U_FILENAME_EXTRA, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(U_PLAYLIST_ID_EXTRA, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	// PRIVATE VARIABLES
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read by the worker. Nothing shown clears it, so
	 * it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each short-lived service instance and is shared through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * volatile because onStartCommand and onDestroy, on the main thread, read these references
	 * while the worker thread replaces them.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistExpander;

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These helpers read the persisted status rather than the instance field, so callers outside
	 * the service can use them.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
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
		// A loader in use while the status is SAVING is not cancelled, so a save in progress can
		// finish writing its file.
		if (status != PlaylistStatus.SAVING)
		{
			if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		boolean saveAfterExpanding = false;
		
		if (intent != null)
		{
			final String action = intent.getAction();
			if (U_LOAD_ACTION.equals(action))
			{
				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);				
				String filename = intent.getStringExtra(U_FILENAME_EXTRA);
				long maxAge = intent.getLongExtra(U_MAX_AGE_MILLISECS_EXTRA, U_DEFAULT_MAX_AGE);
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// A cancel from the service flag, the loader or the builder turns the result
					// into CANCELLED_LOADING, even when a playlist was loaded.
					if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled()))
					{
						if (loadedPlaylist != null)
						{
							// Send a broadcast intent indicating the playlist has been loaded
							if (loadedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(U_PLAYLIST_LOADED_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The shared playlist is replaced before the broadcast is sent, so
								// receivers calling getCurrentPlaylist get the new one.
								currentPlaylist = loadedPlaylist;
								
								broadcastIntent.putExtra(U_FILENAME_EXTRA, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// Send a broadcast intent indicating the playlist hasn't been loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(U_PLAYLIST_NOT_LOADED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING. If the loader
							// failed without throwing, it is also ERROR_LOADING.
							broadcastIntent.putExtra(U_STATUS_EXTRA, status.name());
							broadcastIntent.putExtra(U_FILENAME_EXTRA, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (U_EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already in the static field from an earlier load;
				// without one, the request ends in ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					// Each missing resource-id extra defaults to 0, which is then passed to
					// getStringArray, so callers supply all four.
					int filesResId = intent.getIntExtra(U_FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(U_TITLES_RES_ID_EXTRA, 0);
					int descRes = intent.getIntExtra(U_DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(U_TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(U_FILENAME_EXTRA);
					// Saving after the expand happens only when the flag extra is true and the
					// filename is not the empty string.
					if (!"".equals(filename) && intent.getBooleanExtra(U_SAVE_AFTER_EXPANDING_EXTRA, false))
					{
						saveAfterExpanding = true;
					}
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								// The builder is stored in the field so that onStartCommand and
								// onDestroy can cancel it while it builds.
								playlistExpander = new PlaylistBuilder(playlist.id, playlist.name);
								if (playlistExpander != null)
								{
									String[] savedFiles = res.getStringArray(filesResId);
									String[] savedTitles = res.getStringArray(titlesResId);
									String[] savedDescriptions = res.getStringArray(descRes);
									String[] savedTrackTypes = res.getStringArray(trackTypesResId);
									PlaylistBuilder expander = playlistExpander;
									// Metadata is copied from the current playlist, so the
									// expanded one keeps its creation time, parent id, version and
									// source. The id and name come through the constructor.
									expander.creationTime = playlist.creationTime;
									expander.parentId = playlist.parentId;
									expander.version = playlist.version;
									expander.source = playlist.source;
									expandedPlaylist = expander
											.addTracks(savedFiles, savedTitles, savedDescriptions, savedTrackTypes)
											.build();
								}
							}
						}
					}
					// A cancelled builder overrides any result, so the expanded playlist is then
					// discarded.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// Send a broadcast intent indicating the playlist has been expanded
							if (expandedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(U_PLAYLIST_EXPANDED_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Replace the old playlist with the new expanded playlist
								currentPlaylist = expandedPlaylist;
								
								broadcastIntent.putExtra(U_PLAYLIST_ID_EXTRA, expandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and ends as SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (U_SAVE_ACTION.equals(action))
			{
				// savePlaylist sets SAVING again itself. Setting it here as well marks the request
				// as soon as it starts.
				setStatus(PlaylistStatus.SAVING);				
				String filename = intent.getStringExtra(U_FILENAME_EXTRA);
				savePlaylist(currentPlaylist, filename);
			}
			else if (U_CANCEL_ACTION.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy with an earlier request.
		if ((intent != null) && U_CANCEL_ACTION.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed to the superclass and queued, and onHandleIntent then
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
