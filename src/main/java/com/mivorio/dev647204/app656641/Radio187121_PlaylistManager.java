/*
 * Runs playlist load, expand and save jobs one at a time on the worker thread of an IntentService.
 * Each job is chosen by the action string of an incoming Intent, and its outcome is reported
 * through broadcasts that carry the filename, playlist id or status. Every step writes a
 * PlaylistStatus both to a volatile field and to a private preferences file, so static helpers can
 * query progress from other components through a ContextWrapper. A successful load or expand
 * replaces the static current playlist, which expand then uses as its input, so a load must
 * succeed before an expand has anything to work on. Cancel requests skip the work queue because
 * onStartCommand catches them on the main thread.
 */
package com.mivorio.dev647204.app656641;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio187121_PlaylistManager extends IntentService {
	/**
	 * Held statically so the loaded playlist outlives this service instance, which IntentService
	 * stops once its queue is empty; other code reads and replaces it through the getter and
	 * setter below.
	 */
	private static Playlist currentPlaylist = null;
	
    /**
     * Volatile because onStartCommand and onDestroy touch these from the main thread while
     * onHandleIntent runs on the worker thread; the loader and expander are replaced for each job,
     * so a cancel reaches whichever one is current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	/**
	 * Only a cancel request sets this flag, and no code in this class sets it back to false.
	 */
	private volatile boolean cancelRequested = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	// Broadcast actions
	final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev647204.app656641.Radio187121.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev647204.app656641.Radio187121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev647204.app656641.Radio187121.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev647204.app656641.Radio187121.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_ERROR = "com.mivorio.dev647204.app656641.Radio187121.PlaylistManager.broadcast.ERROR";
	
	// Actions that can be requested via an Intent
	final static String ACTION_LOAD = "com.mivorio.dev647204.app656641.Radio187121.PlaylistManager.action.LOAD";
	final static String ACTION_EXPAND = "com.mivorio.dev647204.app656641.Radio187121.PlaylistManager.action.EXPAND";
	final static String ACTION_SAVE = "com.mivorio.dev647204.app656641.Radio187121.PlaylistManager.action.SAVE";
	final static String ACTION_CANCEL = "com.mivorio.dev647204.app656641.Radio187121.PlaylistManager.action.CANCEL";
	
	// Intent Extras
	final static String EXTRA_FILENAME = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME";
	final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_FILES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_STATUS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS";
	
	/**
	 * The status is stored under STATUS_KEY in this preferences file as the enum constant's name,
	 * written by setStatus and parsed back by readStatus.
	 */
	static final String STATUS_PREFERENCES_FILE_NAME = "com.mivorio.dev647204.app656641.Radio187121.PlaylistManager";
	static final String STATUS_KEY = "STATUS";
	
	public Radio187121_PlaylistManager() {
		super("Radio187121_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
    /**
     * Returns UNKNOWN when no status has been written yet; otherwise it parses the stored enum
     * name with valueOf, so renaming a PlaylistStatus constant makes values already saved under
     * the old name unreadable.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences preferences = context.getSharedPreferences(STATUS_PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

    	return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
	
	/**
	 * Updates the field for this instance and persists the name with commit, which writes
	 * synchronously, so a static reader sees the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

    	SharedPreferences preferences = getSharedPreferences(STATUS_PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends BROADCAST_ERROR with the current status name so receivers can tell which stage failed
	 * or was cancelled; the filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Returns a playlist only when the file loads without the loader being cancelled or failing
	 * and it is fresh. Every other outcome returns null and leaves the reason in status as STALE,
	 * NOT_FOUND or ERROR_LOADING; a cancelled or failed loader leaves status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so a slow read does not count against the
				// file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed()))
				{
					long age = now - playlistLoader.timestamp;
					// A maxAgeMillis of zero or less disables the age check, and a timestamp in
					// the future (negative age) counts as stale. Example: with the default limit
					// of 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE and null is
					// returned, while one stamped 3,600,000 ms ago becomes FRESH.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch(FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, leads to ERROR_SAVING and an error broadcast
	 * before any loader is created; on success the status ends as SAVED and
	 * BROADCAST_PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing playlistLoader here means a cancel that arrives during the save reaches
			// this saving loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
				catch(IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelRequested = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left untouched, so the write is not marked
		// cancelled; otherwise only a pending or running loader or expander is cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
				if (playlistLoader.isPending() || playlistLoader.isRunning())
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null)
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded first so isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (24 * 60 * 60 * 1000 = 86,400,000 ms) when the Intent
				// carries no age limit.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result because a cancelled loader also
					// returns null, which would otherwise be reported as NOT_LOADED.
					if (cancelRequested || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) 
					{
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success, so a failed load
							// keeps the previous one available to expand and save.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						// Reached when nothing was cancelled but no playlist came back; status
						// carries STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING when the
						// loader reported failure.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,  null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever playlist the last successful load or expand stored;
				// without one it ends in the final else with ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// The id is captured before currentPlaylist can be replaced, for use in the
					// error broadcasts below.
					String playlistId = playlist.id;
					// Each extra names a string-array resource, and the four arrays are passed to
					// addTracks together in this order.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					boolean saveAfterExpanding = false;
					// A null filename also passes this test, so saving can still be requested;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
					Playlist expandedPlaylist = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The builder is created from the id and name alone, so these
								// copies carry the original playlist's timing and thumbnail into
								// the expanded one.
								playlistExpander.filesLastModifiedMillisecs = playlist.filesLastModifiedMillisecs;
								playlistExpander.timestamp = playlist.timestamp;
								playlistExpander.expiresAfterMillisecs = playlist.expiresAfterMillisecs;
								playlistExpander.thumbnailFile = playlist.thumbnailFile;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								
							}
						}
					}
					
					// A cancelled builder, set from onStartCommand or onDestroy, takes priority
					// over any playlist that build returned.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						
						// Saving afterwards moves the status on to SAVING and then SAVED or
						// ERROR_SAVING, so EXPANDED is not the final stored status in that case.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else if (!cancelRequested) {
						// Reached only when no cancel was requested; the case cancelled before
						// building already sent its error above.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistId);
					}
	
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// For valid input, savePlaylist sets SAVING again before writing.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

}
