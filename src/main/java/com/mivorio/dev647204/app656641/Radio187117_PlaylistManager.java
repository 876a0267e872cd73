/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Progress is kept in a status value that setStatus also
 * commits to private shared preferences under the key STATUS, which the static helpers read back
 * for other components. A load reads a stored playlist through a PlaylistLoader and publishes it
 * as the static current playlist only when it is fresh enough. An expand builds a new playlist
 * from the current one plus four string-array resources, then can save it. A cancel intent is
 * caught in onStartCommand on the main thread, which flags the running loader or builder so the
 * worker reports a cancelled status.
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

/*+
 * Handles requests to load, expand and save a playlist, and to cancel them.
 */
public class Radio187117_PlaylistManager extends IntentService
{
	
	/**
	 * Static, so it is shared by every instance and caller; it is set by a successful load or
	 * expand and read by expand and save, so those two find nothing to work on until a load or
	 * setCurrentPlaylist has filled it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
	 * CANCELLED while the worker thread is still using it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	/**
	 * Only ever set to true, so once a cancel arrives, later loads and expands handled by this
	 * instance report a cancelled status.
	 */
	private volatile boolean cancelRequested = false;
	/**
	 * Last value passed to setStatus; the broadcasts read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * Returns the stored playlist only when it loaded and is young enough; otherwise it returns
	 * null and leaves the reason in status. A cancelled load leaves status as the caller set it.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		if ( playlistStore != null )
		{
			try
			{
				// Taken before loading, so the time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load( this, filename );
				if ( playlistStore.isCancelled() )
				{
					// no need to do anything
				}
				else if ( playlistStore.hasFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
				else
				{
					// With the default limit of 86,400,000 ms, a playlist saved 25 hours ago (age
					// 90,000,000) is STALE, a timestamp later than now gives a negative age and is
					// also STALE, and a maxAgeMillis of zero or less turns the check off.
					long playlistAge = now - playlistStore.timestamp;
					if ( maxAgeMillis > 0 && ( playlistAge < 0 || playlistAge > maxAgeMillis ) )
					{
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						playlist = playlistStore.createPlaylist(this);
						setStatus( PlaylistStatus.FRESH );
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch has to come
				// first for a missing file to report NOT_FOUND rather than ERROR_LOADING.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	/**
	 * Reads the status written by the last setStatus call from any instance; an absent key gives
	 * UNKNOWN, and valueOf throws IllegalArgumentException if the stored name is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStoredStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(
				"com.mivorio.dev647204.app656641.Radio187117.PlaylistManager", Context.MODE_PRIVATE );
		if ( sharedPref != null )
		{
			if ( sharedPref.contains( "STATUS" ) )
			{
				String statusName = sharedPref.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
				status = PlaylistStatus.valueOf( statusName );
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING
	 * and an error broadcast. A successful save sets SAVED and broadcasts the same action as
	 * BROADCAST_PLAYLIST_SAVED, with the filename.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if ( playlist != null && filename != null && ! "".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			playlistStore = new Playlist.PlaylistLoader( playlist );
			if ( playlistStore == null )
			{
				return;
			}
			try
			{
				playlistStore.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				Intent intent = new Intent();
				intent.setAction( "com.mivorio.dev647204.app656641.Radio187117.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra( EXTRA_FILENAME, filename );
				sendBroadcast( intent );
				// Returning here skips the error status and broadcast below, which the validation
				// and IOException paths reach.
				return;
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	
	/**
	 * commit writes synchronously, so the new status is visible to readStoredStatus before the
	 * caller's next step runs.
	 */
	private void setStatus( PlaylistStatus newStatus )
	{
		status = newStatus;
		SharedPreferences sharedPref = this.getSharedPreferences(
				"com.mivorio.dev647204.app656641.Radio187117.PlaylistManager", Context.MODE_PRIVATE );
		if ( sharedPref != null )
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if ( editor != null )
			{
				editor.putString( "STATUS", newStatus.name() );
				editor.commit();
			}
		}
	}

	
	/**
	 * The status extra comes from the field, so setStatus must be called before this; the filename
	 * and playlist id extras are added only when non-null.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null )
		{
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null )
		{
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		sendBroadcast( intent );
	}
	

	static boolean isExpanding( ContextWrapper context )
	{
		return ( readStoredStatus( context ) == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * The stored value stays until the next setStatus, so these helpers can report LOADING, SAVING
	 * or EXPANDING for work that stopped before reaching a final status.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStoredStatus( context );
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStoredStatus( context );
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	
	public Radio187117_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio187117_PlaylistManager");
	}

	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	
	@Override
	public void onDestroy()
	{
		// if this service is shutting down then, unless we are in the process of saving a playlist, signal
		// any loading, saving or expanding operations that are still in progress to wrap up and quit
		if ( status != PlaylistStatus.SAVING )
		{
			if ( playlistStore != null && ( playlistStore.isPending() || playlistStore.isRunning() ) )
			{
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status, unlike the loader, which a save in
		// progress protects.
		if ( playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning() ) )
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Runs on the main thread for each start request before the intent is queued, so a cancel can
	 * reach a loader or builder while an earlier intent is still being handled. The cancel intent
	 * itself is still queued by super, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ( intent != null )
		{
			String action = intent.getAction();
			if ( ACTION_CANCEL.equals( action ) )
			{
				cancelRequested = true;
				if ( playlistStore != null )
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( playlistExpander != null )
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent or an unrecognised action does nothing.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) )
			{
				// Stored before the filename is checked, so isLoadingOrExpanding is true for the
				// whole request.
				setStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// When the extra is absent the limit is 24 hours (86,400,000 ms).
				long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS );
				if ( filename != null && ! "".equals( filename ) )
				{
					Playlist playlist = loadPlaylist( filename, maxAge );
					// Checked before the result because a cancelled load also returns null, and
					// without this check it would be reported as not loaded.
					if ( cancelRequested
							|| ( playlistStore != null && playlistStore.isCancelled() )
							|| ( playlistExpander != null && playlistExpander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if ( playlist != null )
					{
						if ( playlist != null )
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Published before the broadcast, so receivers of PLAYLIST_LOADED can
							// fetch it with getCurrentPlaylist; the status stays FRESH from
							// loadPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra( EXTRA_FILENAME, filename );
							sendBroadcast( broadcastIntent );
						}
					}
					else
					{
						// status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
						broadcastIntent.putExtra( EXTRA_FILENAME, filename );
						sendBroadcast( broadcastIntent );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			
			else if ( ACTION_EXPAND.equals( action ) )
			{
				// Set first so isExpanding and the other helpers report EXPANDING while the build
				// runs.
				setStatus( PlaylistStatus.EXPANDING );
				Playlist playlist = null;
				Playlist edittedPlaylist = getCurrentPlaylist();
				if ( edittedPlaylist != null )
				{
					String playlistId = edittedPlaylist.id;
					int filesId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int titlesId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int descriptionsId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int trackTypesId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					String filename = intent.getStringExtra( EXTRA_FILENAME );
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist is still called and then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals( filename ) &&
							intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					if ( cancelRequested )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, edittedPlaylist.id );
					}
					else if ( edittedPlaylist != null )
					{
						Resources res = getResources();
						if ( res != null )
						{
							// The new playlist keeps the current one's id, title, author, info,
							// description and image, but its tracks come only from the four
							// resource arrays.
							playlistExpander = new Playlist.PlaylistBuilder( edittedPlaylist.id, edittedPlaylist.title );
							if ( playlistExpander != null )
							{
								String[] files = res.getStringArray( filesId );
								String[] titles = res.getStringArray( titlesId );
								String[] descriptions = res.getStringArray( descriptionsId );
								String[] trackTypes = res.getStringArray( trackTypesId );
								playlistExpander.author = edittedPlaylist.author;
								playlistExpander.info = edittedPlaylist.info;
								playlistExpander.description = edittedPlaylist.description;
								playlistExpander.image = edittedPlaylist.image;
								playlist = playlistExpander.addTracks( files, titles, descriptions, trackTypes ).build();
							}
						}
					}
					// Checked after the build because a cancel from the main thread can reach the
					// builder while addTracks or build is running.
					if ( playlistExpander != null && playlistExpander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else if ( playlist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						if ( playlist != null )
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Published before the broadcast and before any save, so receivers see
							// the expanded playlist even if the save that follows fails.
							currentPlaylist = playlist;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							sendBroadcast( broadcastIntent );
						}
						
						if ( saveAfterExpanding )
						{
							// Moves the status on from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING, and sends its own broadcast.
							savePlaylist( playlist, filename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
				else
				{
					// With no current playlist there is no id to report, so the error broadcast
					// carries only the status.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			
			else if ( ACTION_SAVE.equals( action ) )
			{
				// savePlaylist sets SAVING again only when its inputs are valid; otherwise the
				// status goes straight to ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( getCurrentPlaylist(), intent.getStringExtra( EXTRA_FILENAME ) );
			}
			
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	private static final String ACTION_LOAD = "com.mivorio.dev647204.app656641.Radio187117.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev647204.app656641.Radio187117.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev647204.app656641.Radio187117.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev647204.app656641.Radio187117.PlaylistManager.action.CANCEL";

	/**
	 * All are sent with CATEGORY_DEFAULT. NOT_LOADED and ERROR carry EXTRA_STATUS; LOADED and
	 * SAVED carry the filename; EXPANDED carries the playlist id.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev647204.app656641.Radio187117.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev647204.app656641.Radio187117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev647204.app656641.Radio187117.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev647204.app656641.Radio187117.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev647204.app656641.Radio187117.PlaylistManager.broadcast.ERROR";
	

	/*+
	 * The filename of the playlist in local storage.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of the string arrays read during an expand; each one is 0 when its extra is
	 * absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/*+
		DEFAULT_PLAYLIST_MAX_AGE_MILLISECS
	
		The maximum age in milliseconds before a stored playlist is considered too old for use.
	 */
	public static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24l * 60l * 60l * 1000l;

}
