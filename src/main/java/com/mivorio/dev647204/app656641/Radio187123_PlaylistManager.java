/*
 * Runs playlist load, save and expand requests one at a time on a background IntentService thread
 * and reports each outcome with a broadcast intent. Progress is written both to the volatile
 * status field and to a private SharedPreferences entry, so the static readStatus helpers let
 * other components check it without a reference to the service. The static currentPlaylist links
 * the actions: a successful load or expand replaces it, and expand and save both read it, so a
 * load normally has to come first. Cancellation arrives through onStartCommand on the main thread,
 * sets a flag and cancels the live loader or builder, and the worker checks for it once its step
 * returns.
 */
package com.mivorio.dev647204.app656641;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio187123_PlaylistManager extends IntentService
{
	/**
	 * Actions handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand before the
	 * intent is queued, so it can interrupt work already running.
	 */
	public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev647204.app656641.Radio187123.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev647204.app656641.Radio187123.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev647204.app656641.Radio187123.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev647204.app656641.Radio187123.PlaylistManager.action.CANCEL";
	
	/**
	 * Outcome broadcasts carry CATEGORY_DEFAULT; failures use BROADCAST_ERROR, except a load that
	 * ends without a playlist, which uses BROADCAST_PLAYLIST_NOT_LOADED.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev647204.app656641.Radio187123.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev647204.app656641.Radio187123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev647204.app656641.Radio187123.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev647204.app656641.Radio187123.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev647204.app656641.Radio187123.PlaylistManager.broadcast.ERROR";
	
	/**
	 * EXTRA_STATUS carries a PlaylistStatus name; the four resource-id extras name string arrays
	 * read by the expand action.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Holds the last value passed to writeStatus; volatile because writes happen on the worker
	 * thread while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Replaced in this class after a successful load or expand, or through setCurrentPlaylist;
	 * expand builds from it and save writes it out.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel request; once true it stays true for this service instance, so later
	 * load and expand requests handled by the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Reads the value stored by writeStatus from the same preference file and STATUS key,
	 * returning UNKNOWN when nothing is stored yet. Enum.valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name, so renaming a PlaylistStatus constant breaks
	 * values already saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		SharedPreferences prefs;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		prefs = context.getSharedPreferences("com.mivorio.dev647204.app656641.Radio187123.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Each call re-reads the preferences; EXPANDING counts for both this helper and
	 * isSavingOrExpanding.
	 */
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
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio187123_PlaylistManager()
	{
		super("Radio187123_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left alone so a pending write still runs;
		// otherwise a pending or running loader is marked cancelled through its state field.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		} 
		
		// The builder is cancelled whatever the status is.
		if (builder != null)
		{
			if (builder.isRunning() || builder.isPending())
			{
				builder.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Returns a playlist only when the file loads and is young enough; otherwise returns null
	 * after recording NOT_FOUND, STALE or ERROR_LOADING. If the loader reports failure without
	 * throwing, no status is written here, so it stays LOADING as set by onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		
		// Kept in the field, not a local, so onStartCommand and onDestroy can reach and cancel it
		// mid-load.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// The clock is read before loading, so the time spent reading the file does not
				// add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.hasFailed())
				{
					if (!loader.hasFailed())
					{
						long age = now - loader.timestamp;
						
						// A maxAgeMilliseconds of zero or less turns the check off; a negative age
						// means the stored timestamp lies after now and is also treated as stale.
						// Example: with the one-day default of 86,400,000 ms, a file stamped
						// 90,000,000 ms earlier becomes STALE and no playlist is created.
						if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
						{
							writeStatus(PlaylistStatus.STALE);
						}
						else
						{
							playlist = loader.createPlaylist(this);
							writeStatus(PlaylistStatus.FRESH);
						}
					}
				}
			}
			catch (FileNotFoundException e)
			{
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader wrapped around it and broadcasts
	 * BROADCAST_PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
	 * IOException all end in ERROR_SAVING and an error broadcast, which leaves out the filename
	 * when it is null.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			writeStatus(PlaylistStatus.SAVING);
			// Reuses the shared loader field; onDestroy does not cancel it while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					writeStatus(PlaylistStatus.SAVED);
					success = true;
					Intent reply = new Intent();
					reply.setAction(BROADCAST_PLAYLIST_SAVED);
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					reply.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(reply);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		
		if (!success)
		{
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	
	/**
	 * Updates the in-memory field first, then persists the name with commit, which blocks until
	 * written, so readStatus in another component sees the new value once this returns.
	 */
	private void writeStatus(PlaylistStatus newStatus)
	{
		SharedPreferences prefs;
		
		status = newStatus;
		prefs = getSharedPreferences("com.mivorio.dev647204.app656641.Radio187123.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Always includes the current status name, so writeStatus has to run before this for the
	 * broadcast to report the right outcome; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent reply = new Intent();
		reply.setAction(BROADCAST_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			reply.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(reply);
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order; each working
	 * branch first writes its in-progress status.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action;
		
		if (intent != null)
        {
        	action = intent.getAction();
        	
        	if (ACTION_LOAD_PLAYLIST.equals(action))
        	{
    			long maxAgeMilliseconds;
    			Playlist playlist;
    			
    			writeStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Falls back to one day when the extra is absent; a value of zero or less accepts
        		// a file of any age.
        		maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        		
        		if (filename != null && !"".equals(filename))
        		{
        			playlist = loadPlaylist(filename, maxAgeMilliseconds);
        			
        			// Cancellation wins even when a playlist was loaded, and that result is then
        			// discarded.
        			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
        			{
        				writeStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        			}
        			else if (playlist != null)
        			{
            			if (playlist != null)
            			{
    		        		Intent reply = new Intent();
    		        		reply.setAction(BROADCAST_PLAYLIST_LOADED);
    		        		reply.addCategory(Intent.CATEGORY_DEFAULT);
    		        		
    		        		// Set before the broadcast is sent, so receivers that call
    		        		// getCurrentPlaylist get the new playlist.
    		        		currentPlaylist = playlist;
    		        		
    		        		reply.putExtra(EXTRA_FILENAME, filename);
    		        		sendBroadcast(reply);
            			}
        			}
        			else
        			{
        				// Reached for a missing, stale or unreadable file; EXTRA_STATUS tells
        				// receivers which, and it can still read LOADING when the loader failed
        				// without throwing.
        				Intent reply = new Intent();
        				reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        				reply.addCategory(Intent.CATEGORY_DEFAULT);
        				reply.putExtra(EXTRA_STATUS, status.name());
        				reply.putExtra(EXTRA_FILENAME, filename);
        				sendBroadcast(reply);
        			}
        		}
        		else
        		{
        			// A null or empty filename never reaches the loader.
        			writeStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
        		}
        	}
        	else if (ACTION_EXPAND_PLAYLIST.equals(action))
        	{
        		writeStatus(PlaylistStatus.EXPANDING);
        		// Expanding starts from the playlist left by an earlier load or expand; without
        		// one the request fails with ERROR_EXPANDING and no playlist id.
        		Playlist basePlaylist = currentPlaylist;
        		Playlist newPlaylist = null;
        		String playlistId = null;
        		
        		if (basePlaylist != null)
        		{
        			playlistId = basePlaylist.id;
        			
        			// Each id defaults to 0, which is not a valid resource id, so getStringArray
        			// throws Resources.NotFoundException unless all four extras are supplied.
        			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		
            		// A null filename passes the empty-string test, so with the flag set the save
            		// still runs and ends in ERROR_SAVING.
            		boolean saveAfterExpanding = !"".equals(filename) 
            				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	
                	// Checked before building, so a cancel that has already arrived skips the
                	// resource reads.
                	if (cancelled)
                	{
                    	writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, basePlaylist.id);
                    	return;
                	}
                	else if (basePlaylist != null)
                	{
	            		Resources res = getResources();
	            		
	            		if (res != null)
	            		{
	                		// Kept in the field so onStartCommand and onDestroy can cancel it
	                		// while addTracks or build is running.
	                		builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
	            			
	            			if (builder != null)
	            			{
	                    		String[] files = res.getStringArray(filesResId);
	                    		String[] titles = res.getStringArray(titlesResId);
	                    		String[] descrs = res.getStringArray(descrResId);
	                    		String[] trackTypes = res.getStringArray(trackTypesResId);
	                    		
	                    		// Assign all parameters not included in resource file and build it
		                		builder.sortOrder = basePlaylist.sortOrder;
	                    		builder.cacheFlag = basePlaylist.cacheFlag;
	                    		builder.shuffleMode = basePlaylist.shuffleMode;
	                    		builder.repeatMode = basePlaylist.repeatMode;
	                    		newPlaylist = builder.addTracks(files, titles, descrs, trackTypes).build();
	            			}
	            		}
            		}
            		
            		if ((builder != null) && builder.isCancelled())
            		{
            			writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, playlistId);
            		}
            		else if (newPlaylist != null)
            		{
            			// The expanded playlist is published and announced before any save, so on
            			// this path BROADCAST_PLAYLIST_EXPANDED comes before the save's own
            			// broadcast.
            			writeStatus(PlaylistStatus.EXPANDED);
            			
            			if (newPlaylist != null)
            			{
            				Intent reply = new Intent();
    		        		reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
    		        		reply.addCategory(Intent.CATEGORY_DEFAULT);
    		        		
    		        		currentPlaylist = newPlaylist;
    		        		
    		        		reply.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
    		        		sendBroadcast(reply);
            			}
            			
            			if (saveAfterExpanding)
            			{
    		        		savePlaylist(newPlaylist, filename);
            			}
            		}
            		else
            		{
            			writeStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, playlistId);
            		}
        		}
        		else
        		{
        			writeStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, playlistId);
        		}
        	}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
        	{
				// savePlaylist writes SAVING again before its final status; with no current
				// playlist it reports ERROR_SAVING.
				writeStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        	}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
        }
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel reach work the
	 * worker thread is already doing. The cancel intent is still handed to super and later reaches
	 * onHandleIntent, where it does nothing; stopSelf asks the system to stop the service, which
	 * leads to onDestroy and its cleanup.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (builder != null)
			{
				builder.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
