/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Each step records a PlaylistStatus in a field and,
 * through setStatus, in private shared preferences, where the static status helpers read it from
 * other components. The loaded or expanded playlist lives in the static currentPlaylist, which
 * EXPAND builds on and SAVE writes out. A CANCEL intent is acted on in onStartCommand, ahead of
 * the queue.
 */
package com.mivorio.dev647204.app656641;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio187095_PlaylistManager
	extends IntentService
{
	/**
	 * Set from onStartCommand on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Holds the most recent load or save loader; savePlaylist replaces it, so onDestroy and a
	 * cancel act on whichever ran last.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by every instance in the process; set by a successful load or expand, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
    public Radio187095_PlaylistManager() {super("Radio187095_PlaylistManager");}
	/**
	 * Returns a playlist only when the load succeeds and the file is fresh enough, otherwise null
	 * with the status describing why.
	 */
	private Playlist loadPlaylist(String fileName, long maxFileAge)
	{
		Playlist result = null;
		long now;
		long expiry;
		
		this.playlistLoader = new Playlist.PlaylistLoader();
		if(this.playlistLoader != null) try
		{
			// Taken before the load, so the age is measured from the start of the request.
			now = System.currentTimeMillis();
			this.playlistLoader.load(this, fileName);
			// A cancelled load returns null and leaves the status the caller set. A failed load
			// returns null with ERROR_LOADING.
			if(!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed())
			{
				// Example: with the default maxFileAge of 86400000 ms, a file stamped 90000000 ms
				// ago is STALE, and so is one stamped in the future. A maxFileAge of 0 or less
				// turns the age check off.
				expiry = now - this.playlistLoader.timestamp;
				if((maxFileAge > 0) && ((expiry < 0) || (expiry > maxFileAge)))
					this.setStatus(PlaylistStatus.STALE);
				else
				{
					result = this.playlistLoader.createPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
				}
			}
			else if(this.playlistLoader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		catch(FileNotFoundException e)
		{
			// FileNotFoundException must be caught before IOException because it is a subclass;
			// swapped clauses would not compile.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist and a null or empty file name both fail here; the error broadcast
		// includes the file name only when it is non-null.
		if((playlist == null) || ((fileName == null) || ("".equals(fileName))))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
			return;
		}
		// While the status is SAVING, onDestroy leaves the loader running so the write can finish.
		this.setStatus(PlaylistStatus.SAVING);
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(this.playlistLoader == null) return;
		try
		{
			this.playlistLoader.save(this, fileName);
			this.setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", fileName);
			this.sendBroadcast(intent);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}
	}
	private void setStatus(PlaylistStatus status)
	{
		SharedPreferences sharedPreferences;
		SharedPreferences.Editor editor;
		
		// The field feeds broadcast extras, and the stored copy lets other components poll.
		// Because commit writes synchronously, getStatus sees the new value once this returns.
		this.status = status;
		sharedPreferences = this.getSharedPreferences("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager", MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			editor = sharedPreferences.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		// Reads the status field, so callers set the failure status before calling this.
		intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", this.status.name());
		if(fileName != null) intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", fileName);
		if(playlistId != null) intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(intent);
	}
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as loading here.
		if((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) result = true;
		return result;
	}
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as saving here.
		if((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) result = true;
		return result;
	}
	static Playlist getCurrentPlaylist() {return Radio187095_PlaylistManager.currentPlaylist;}
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager", MODE_PRIVATE);
		// Gives UNKNOWN when nothing has been recorded; valueOf throws IllegalArgumentException on
		// a stored string that names no PlaylistStatus constant.
		if((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	static void setCurrentPlaylist(Playlist currentPlaylist) {Radio187095_PlaylistManager.currentPlaylist = currentPlaylist;}
	public void onCreate()
	{
		super.onCreate();
	}
	public void onDestroy()
	{
		// Leaves a save in progress alone and marks a pending or running load as cancelled. A
		// pending or running expansion is cancelled in every case.
		if(this.status != PlaylistStatus.SAVING)
		{
			if((this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning())))
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
			this.playlistExpander.cancel();
		super.onDestroy();
	}
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.action.LOAD".equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, one day.
				long maxFileAge = intent.getLongExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if((fileName == null) || ("".equals(fileName)))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
				else
				{
					Playlist playlist = this.loadPlaylist(fileName, maxFileAge);
					// Any of the three cancel signals overrides the load result, even when a
					// playlist was read.
					if ((this.cancelRequested) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					}
					else if(playlist == null)
					{
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, also when the loader failed.
						Intent intent0 = new Intent();
						intent0.setAction("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent0.addCategory("android.intent.category.DEFAULT");
						intent0.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS", this.status.name());
						intent0.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", fileName);
						this.sendBroadcast(intent0);
					}
					else
					{
						if(playlist != null)
						{
							Intent intent0 = new Intent();
							intent0.setAction("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent0.addCategory("android.intent.category.DEFAULT");
							// The status stays FRESH from loadPlaylist; only the static playlist
							// changes and the broadcast goes out.
							currentPlaylist = playlist;
							intent0.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", fileName);
							this.sendBroadcast(intent0);
						}
					}
				}
			}
			else if("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.action.EXPAND".equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist currentPlaylist = Radio187095_PlaylistManager.currentPlaylist;
				if(currentPlaylist != null)
				{
					String playlistId = currentPlaylist.id;
					// These are resource ids of four string arrays that addTracks reads side by
					// side; each id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
					// A null file name passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = ((!("".equals(fileName)) && intent.getBooleanExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
					// A cancelled or failed expansion still falls through to the status checks below
					if(this.cancelRequested)
					{
						// The build is skipped, and the error broadcast carries the current
						// playlist's id.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
					}
					else if(currentPlaylist != null)
					{
						Resources resources = this.getResources();
						if(resources != null)
						{
							this.playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if(this.playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(typesResId);
								// Copies shuffle, auto-advance, repeat mode and current index so
								// the expanded playlist keeps the previous playback settings.
								this.playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
								this.playlistExpander.autoAdvance = currentPlaylist.autoAdvance;
								this.playlistExpander.repeatMode = currentPlaylist.repeatMode;
								this.playlistExpander.currentIndex = currentPlaylist.currentIndex;
								playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if(this.status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported when the cancel was seen before the build.
					}
					else if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if(playlist==null)
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						if(playlist != null)
						{
							Intent intent0 = new Intent();
							intent0.setAction("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent0.addCategory("android.intent.category.DEFAULT");
							// The static playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist get the expanded one.
							Radio187095_PlaylistManager.currentPlaylist = playlist;
							intent0.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.sendBroadcast(intent0);
						}
						// Saving then moves the status on to SAVED or ERROR_SAVING, with its own
						// broadcast.
						if(saveAfterExpanding) this.savePlaylist(playlist, fileName);
					}
				}
				else
				{
					// There is no loaded playlist to expand, so the error broadcast carries
					// neither a file name nor an id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again unless its input checks fail, in which case the
				// status becomes ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME");
				this.savePlaylist(Radio187095_PlaylistManager.currentPlaylist, fileName);
			}
			else if("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.action.CANCEL".equals(action));
		}
	}
	/**
	 * Runs on the main thread, so a CANCEL reaches a load or expansion in progress instead of
	 * waiting behind it. The intent still goes to super and is queued, and onHandleIntent does
	 * nothing with it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if((intent != null) && ("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			this.cancelRequested = true;
			if(this.playlistLoader != null) this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(this.playlistExpander != null) this.playlistExpander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
