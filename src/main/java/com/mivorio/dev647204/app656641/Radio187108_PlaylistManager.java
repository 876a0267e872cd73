/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, driven by the
 * LOAD, EXPAND and SAVE actions, and reports each outcome in a broadcast carrying the filename,
 * playlist id or status name. A successful LOAD or EXPAND replaces the static current playlist,
 * which EXPAND and SAVE then read, so one of them (or setCurrentPlaylist) must come first for
 * those actions to succeed. Every step records a status both in a volatile field and in a
 * shared-preferences file, which getStatus and the is* helpers read from any context. CANCEL is
 * handled on the main thread in onStartCommand, marking the flag and the active loader or expander
 * cancelled so that the worker's checks drop the result.
 */
package com.mivorio.dev647204.app656641;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio187108_PlaylistManager extends IntentService
{
	
	// playlist-related static constants
	public static final String PLAYLIST_MANAGER_PREFS_FILE = "com.mivorio.dev647204.app656641.Radio187108.PlaylistManager";
	/**
	 * setStatus writes the status name to this preferences file and key, and getStatus reads it
	 * back, so the value outlives the service instance.
	 */
	public static final String PLAYLIST_MANAGER_STATUS_PREF = "STATUS";

	// intent actions
	public static final String PLAYLIST_MANAGER_ACTION_CANCEL = "com.mivorio.dev647204.app656641.Radio187108.PlaylistManager.action.CANCEL";
	public static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.mivorio.dev647204.app656641.Radio187108.PlaylistManager.action.LOAD";
	public static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.mivorio.dev647204.app656641.Radio187108.PlaylistManager.action.EXPAND";
	public static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.mivorio.dev647204.app656641.Radio187108.PlaylistManager.action.SAVE";
	
	// intent broadcasts
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev647204.app656641.Radio187108.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev647204.app656641.Radio187108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev647204.app656641.Radio187108.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev647204.app656641.Radio187108.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.mivorio.dev647204.app656641.Radio187108.PlaylistManager.broadcast.ERROR";
	
	// intent extras
	public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE = "com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, used when a LOAD intent has no max-age extra; it fits
	 * in an int before widening to long.
	 */
	private static final long PLAYLIST_DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24; // 24 hours
	
	// the currently loaded Playlist
	private static Playlist currentPlaylist = null;
	
	/**
	 * Static, so every service instance and other classes in the package share the same playlist;
	 * it is replaced only by a successful LOAD or EXPAND, or by setCurrentPlaylist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	// loading and expanding objects to be accessed during cancellation
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, so after one CANCEL every later intent handled by this instance is
	 * treated as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast read this field,
	 * so callers set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio187108_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Radio187108_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
	 * intent is still inside onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action))
			{
				this.cancelled = true; // checked by the intent handling before broadcasting results
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel loading
				}
				if (expander != null)
				{
					expander.cancel(); // cancel expanding
				}
				// stopSelf asks the service to stop; onDestroy then cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
	
		// Passing to super queues every intent for onHandleIntent, including CANCEL, which matches
		// no branch there and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// cancel any loading or expanding that is still in progress
		
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			// The SAVING test leaves the loader alone because savePlaylist reuses this field for
			// writing, so an in-progress save is not marked cancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel loading
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel(); // cancel expanding
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action))
			{
				// load playlist from file

				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// Zero or a negative max age turns off the staleness check in loadPlaylist.
				long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE,  PLAYLIST_DEFAULT_MAX_AGE);
				// A missing or empty filename fails at once with ERROR_LOADING and an error
				// broadcast.
				if (filename != null && !"".equals(filename))
				{
					// loadPlaylist stores its loader in the field and leaves FRESH, STALE,
					// NOT_FOUND or ERROR_LOADING in status, or LOADING if the load was cancelled.
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// check if this service has been stopped, any loader/expander set to cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// Cancellation wins over the result: even a loaded playlist is dropped and
						// currentPlaylist is kept; an expander left cancelled by an earlier EXPAND
						// in the same instance also lands here.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else
					{
						// On null, the status left by loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING) goes out in NOT_LOADED.
						if (playlist != null)
						{
							if (playlist != null)
							{
								// only broadcast this if the playlist is loaded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast is sent, so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
							
						} else
						{
							// tell listeners that the playlist wasn't loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
								
				// With no current playlist the expand fails with ERROR_EXPANDING and an error
				// broadcast that has neither filename nor id.
				Playlist baseFiles = getCurrentPlaylist();
				Playlist expanded = null;
				
				if (baseFiles == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				} else
				{
					int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// The save flag is read unless the filename is empty; savePlaylist itself
					// rejects a null or empty filename with ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// check if this service has been stopped
					if (cancelled)
					{
						// A CANCEL received before this point skips building, so expanded stays
						// null.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseFiles.id);
						expanded = null;
						
					} else
					{
						if (baseFiles != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								// Stored in the field before building so CANCEL or onDestroy can
								// cancel the build while addTracks runs.
								expander = new Playlist.PlaylistBuilder(baseFiles.id, baseFiles.name);
								if (expander != null)
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									
									// Only the base playlist's id, name and these four fields go
									// to the builder; the tracks come from the four resource
									// arrays passed to addTracks.
									expander.creationTime = baseFiles.creationTime;
									expander.dataPath = baseFiles.dataPath;
									expander.defaultTrackType = baseFiles.defaultTrackType;
									expander.streamType = baseFiles.streamType;
									
									expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// check if the expander was cancelled
					if (expander != null && expander.isCancelled())
					{
						// Checked before the result, so a build cancelled midway is reported as
						// CANCELLED_EXPANDING even if build returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseFiles.id);
						
					} else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null)
						{
							// only broadcast this if the playlist is expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later SAVE
							// writes the expanded tracks.
							currentPlaylist = expanded;
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(broadcastIntent);
						}
						
						// save expanded tracks to playlist file
						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast; savePlaylist moves the status on
							// to SAVING and then SAVED or ERROR_SAVING and sends its own
							// broadcast.
							savePlaylist(expanded, filename);
						}
						
					} else {
						// Reached when the build returned null without cancellation, or when
						// getResources returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseFiles.id);
					}
				}

			} else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, savePlaylist sets ERROR_SAVING and
				// sends an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
			}
		}
	}
	
	/**
	 * Load a playlist file
	 * @param filename The path to the Playlist file
	 * @param maxAge Maximum age of the saved playlist in milliseconds; zero or less disables the check
	 * @return The loaded Playlist, if successfully loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		// Kept in the field, not a local, so CANCEL and onDestroy can set its state to CANCELLED
		// while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				
				// load the playlist
				loader.load(this, filename);
				
				// if the loader was cancelled or failed, we can't load the playlist
				if (loader.isCancelled() || loader.hasFailed())
				{
					// nothing to return
					if (loader.hasFailed())
					{
						// A cancelled load that did not fail returns null with status still
						// LOADING; the cancel check in onHandleIntent then sets CANCELLED_LOADING.
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					
				} else
				{
					// a playlist older than maxAge, or dated in the future, is stale
					long age = now - loader.timestamp;
					// With the default maxAge of 86,400,000 and a timestamp 90,000,000 ms before
					// now, age 90,000,000 exceeds it and the result is STALE; a timestamp after
					// now makes age negative and is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						
					} else
					{
						// we've loaded the playlist file, now process it
						playlist = loader.createPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
				}
				
			} catch (FileNotFoundException e)
			{
				// Must stay before the IOException handler, since FileNotFoundException is a
				// subclass and would otherwise be caught as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// nothing to save without a playlist and a filename
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// The loader is rebuilt from the playlist to write it; this replaces the field used
			// for loading, which onDestroy skips while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				
				// SAVED is only set when save returns without an IOException.
				setStatus(PlaylistStatus.SAVED);
				
				// if it doesn't throw an exception, we assume it saved OK
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				
				// Returning here keeps a successful save out of the error path below.
				return;
				
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// put error in broadcast
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Reached for a null playlist, a null or empty filename, or a failed save.
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first so a broadcast after this call carries the new name; commit writes
	 * the preference synchronously before returning.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MANAGER_STATUS_PREF, newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status comes from the field, so every caller sets the status before calling; filename
		// and playlist id are added only when non-null.
		broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Get the status of this Service (specifically, asynchronous parts of this implementation such as loading/expanding/saving data)
	 * @param context
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Reads the persisted name, so it reports the last status set by any instance even after
		// the service has stopped, and UNKNOWN if none was ever written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, 0);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS_PREF))
		{
			String statusName = prefs.getString(PLAYLIST_MANAGER_STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{ 
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context)
	{ 
		PlaylistStatus status = getStatus(context); 
		return status == PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * Set the current playlist.
	 * @param playlist The Playlist object.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Lets other code supply the playlist that EXPAND and SAVE use without going through a
		// LOAD.
		currentPlaylist = playlist;
	}
}
