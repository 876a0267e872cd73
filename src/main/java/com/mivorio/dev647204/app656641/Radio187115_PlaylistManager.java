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
 * Each intent is handled in turn on one worker thread, while onStartCommand and onDestroy run on
 * the main thread. The status is persisted so that other components can read it through the static
 * methods.
 */
public class Radio187115_PlaylistManager extends IntentService
{
	/**
	 * Static so that the playlist outlives each instance of the service, which stops itself once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread by CANCEL and never reset, so every intent this instance handles
	 * afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	// Local indication of status. Is persisted using SharedPreferences (so that it can be
	// queried through the static methods below).
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Set to non-null during, respectively, loading and expanding the playlist
	// so that we can cancel if necessary.
	private volatile Playlist.PlaylistLoader loadTask;
	/**
	 * Volatile because onDestroy and onStartCommand read these on the main thread while the worker
	 * thread assigns them.
	 */
	private volatile Playlist.PlaylistBuilder expandTask;
	
	// Constructor
	public Radio187115_PlaylistManager()
	{
		super("Radio187115_PlaylistManager");
	}

	// Returns the current playlist.
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	// Loads the playlist from the given file. Returns null if the file is missing,
	// the playlist is too old or it could not be read.
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist load = null;
		
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null)
		{
			try
			{
				// Taken before loading, so the time spent reading the file does not count towards
				// the age.
				long currentTime = System.currentTimeMillis();

				// Attempt to load the playlist
				loadTask.load(this, filename);
				
				// A cancelled load returns null and leaves the status as the caller set it. A
				// failed load returns null with the status ERROR_LOADING.
				if (loadTask.isCancelled())
					;
				else if (loadTask.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				else
				{
					long ageMillis = currentTime - loadTask.timestamp;
					// A maxAgeMillis of zero or less turns the age check off. A timestamp in the
					// future counts as stale. Example: with a limit of 86400000 and a playlist
					// saved 25 hours ago, the age is 90000000, so the playlist is STALE.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
					{
						// The playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Everything is OK
						load = loadTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay above the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return load;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	// Static status methods
	
	// Reads the persisted status from SharedPreferences
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
		{
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a name that is no longer a constant, so
			// renaming a PlaylistStatus constant breaks statuses already stored.
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}

	// Sets the current playlist.
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// Persist the status using SharedPreferences
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// While the status is SAVING, onDestroy leaves loadTask alone, so a save in progress
			// is not cancelled.
			setStatus(PlaylistStatus.SAVING);
			
			loadTask = new Playlist.PlaylistLoader(playlist);

			if (loadTask != null)
			{
				try
				{
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastPlaylistSaved = new Intent();
					broadcastPlaylistSaved.setAction("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastPlaylistSaved.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
					
					sendBroadcast(broadcastPlaylistSaved);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(String filenameParam, String playlistIdParam)
	{
		Intent broadcastError = new Intent();
		broadcastError.setAction("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager.broadcast.ERROR");
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status is read when the broadcast is built, so callers set the error status first.
		broadcastError.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", status.name());
		
		if (filenameParam != null)
			broadcastError.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filenameParam);
		
		if (playlistIdParam != null)
			broadcastError.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", playlistIdParam);
		
		sendBroadcast(broadcastError);
	}

	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	// Overridden methods

	// On create
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	// On destroy
	@Override
	public void onDestroy()
	{
		// Let the loader terminate itself by changing its state flag to canceled.
		// Not done while saving.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning()))
		{
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Let the expander terminate itself by changing its state flag to canceled.
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
		{
			expandTask.cancel();
		}
		
		super.onDestroy();
	}

	// Handles intents
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
				// Pass zero or a negative value to skip the age check.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 1 day
				if (filename != null && !"".equals(filename))
				{
					// Load the playlist
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// Check whether or not the task has been cancelled
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
					{
						// The load task has been cancelled. Broadcast a "cancelled" message and exit.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent broadcastComplete = new Intent();
							broadcastComplete.setAction("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastComplete.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The in-memory playlist is replaced only after a successful load.
							currentPlaylist = loadedPlaylist;
							
							// Send a broadcast with the name of the loaded file as the extra filename.
							broadcastComplete.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastComplete);
						}
					}
					else
					{
						Intent broadcastNotLoaded = new Intent();
						broadcastNotLoaded.setAction("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Here the status is whatever loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcastNotLoaded.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", status.name());
						broadcastNotLoaded.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", filename);
						
						sendBroadcast(broadcastNotLoaded);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Copy of the static field, so that a concurrent setCurrentPlaylist cannot change
				// the source partway through.
				Playlist sourcePlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (sourcePlaylist != null)
				{
					String currentPlaylistId = sourcePlaylist.id;
					
					// Expansion of the playlist is requested
					int fileListResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleListResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionListResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveAfterExpandingToFilename = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
					
					boolean saveAfterExpanding = false;
					// A null filename passes this test. If saving is requested anyway,
					// savePlaylist reports ERROR_SAVING.
					if (!"".equals(saveAfterExpandingToFilename))
					{
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							// The builder keeps the id of the source playlist, so the id broadcast
							// as PLAYLIST_EXPANDED matches it.
							expandTask = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);

							if (expandTask != null)
							{
								String[] fileList = resources.getStringArray(fileListResId);
								String[] titleList = resources.getStringArray(titleListResId);
								String[] descriptionList = resources.getStringArray(descriptionListResId);
								String[] trackTypeList = resources.getStringArray(trackTypesResId);
								
								// Move certain attributes from the loaded playlist to the playlist builder
								expandTask.author = sourcePlaylist.author;
								expandTask.info = sourcePlaylist.info;
								expandTask.description = sourcePlaylist.description;
								expandTask.image = sourcePlaylist.image;
								
								newPlaylist = expandTask.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
							}
						}
					}
					
					// Check whether we got an expanded playlist and broadcast the result
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
						; // Cancellation before building has already been broadcast
					else if (expandTask != null && expandTask.isCancelled()) // Did we cancel?
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null)
						{
							Intent broadcastComplete = new Intent();
							broadcastComplete.setAction("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastComplete.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = newPlaylist; // Replace the in-memory playlist
							
							broadcastComplete.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(broadcastComplete);
						}
						
						if (saveAfterExpanding)
						{
							// The save runs after the expanded broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, saveAfterExpandingToFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// This is handled here because onStartCommand runs on the main thread right away. In
			// onHandleIntent it would wait behind the intent being cancelled.
			if ("com.mivorio.dev647204.app656641.Radio187115.PlaylistManager.action.CANCEL".equals(action))
			{
				// Flag so that we don't overwrite cancellation by continuing.
				cancelled = true;
				
				// Signal the loader that it should be courteous and stop working.
				if (loadTask != null)
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				// Signal the expander that it should be courteous and stop working
				if (expandTask != null)
					expandTask.cancel();

				// stopSelf() without a start id stops the service even if other intents are still
				// queued.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
