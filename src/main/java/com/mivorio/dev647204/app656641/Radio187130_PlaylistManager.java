/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. Load reads a file through a PlaylistLoader, checks its
 * age, and stores the result in the static currentPlaylist. Expand and save both start from
 * currentPlaylist, so a successful load (or setCurrentPlaylist) must come first. Each step writes
 * a PlaylistStatus to a private preferences file, which the static readStatus helpers let other
 * components query. A cancel request is acted on in onStartCommand on the main thread: it flags
 * the volatile loader, builder and cancelled fields that the running job checks.
 */
package com.mivorio.dev647204.app656641;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio187130_PlaylistManager extends IntentService
{
  /**
   * Preferences file that holds only the status name under ST_STATUS; setStatus writes it and
   * readStatus reads it.
   */
  private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES = "com.mivorio.dev647204.app656641.Radio187130.PlaylistManager";

  private static final String ST_STATUS = "STATUS";

  private static final String ACTION_LOAD = "com.mivorio.dev647204.app656641.Radio187130.PlaylistManager.action.LOAD";

  private static final String ACTION_EXPAND = "com.mivorio.dev647204.app656641.Radio187130.PlaylistManager.action.EXPAND";

  private static final String ACTION_SAVE = "com.mivorio.dev647204.app656641.Radio187130.PlaylistManager.action.SAVE";

  private static final String ACTION_CANCEL = "com.mivorio.dev647204.app656641.Radio187130.PlaylistManager.action.CANCEL";

  private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev647204.app656641.Radio187130.PlaylistManager.broadcast.PLAYLIST_LOADED";

  private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev647204.app656641.Radio187130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev647204.app656641.Radio187130.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev647204.app656641.Radio187130.PlaylistManager.broadcast.PLAYLIST_SAVED";

  private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev647204.app656641.Radio187130.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME";

  private static final String EXTRA_STATUS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS";

  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.PLAYLIST_ID";

  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // one day
  private static final long DEFAULT_MAX_AGE = 86400000L;
  
  /**
   * Static, so it outlives each service instance. Load and expand replace it only on success.
   */
  private static Playlist currentPlaylist;

  /**
   * In-memory copy of the last status given to setStatus. broadcastError and the not-loaded
   * broadcast send it as EXTRA_STATUS. onDestroy reads it on the main thread, which is why it is
   * volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set by a cancel intent. Nothing in this class clears it, so a load or expand handled later by
   * the same instance ends in the cancelled branch.
   */
  private volatile boolean cancelled;

  /**
   * Reused by loadPlaylist and then savePlaylist, so it always points at the most recent load or
   * save.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistBuilder builder;

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A save is left to finish. Only a load still pending or running is marked cancelled.
    if (status != PlaylistStatus.SAVING && loader != null)
    {
      if (loader.isPending() || loader.isRunning())
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (builder != null)
    {
      if (builder.isPending() || builder.isRunning())
      {
        builder.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Handles the load, expand and save actions. Cancellation is handled in
   * {@link #onStartCommand(Intent, int, int)}.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra means one day. A value of 0 or less turns off the age check inside
        // loadPlaylist.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

        // A null or empty filename skips loading and reports ERROR_LOADING through broadcastError.
        if (filename != null && !"".equals(filename))
        {
          Playlist newPlaylist = loadPlaylist(filename, maxAge);

          // Any of the three cancellation sources discards the result, even a loaded playlist, and
          // does not replace currentPlaylist.
          if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((builder == null) || !builder.isCancelled()))
          {
            if (newPlaylist != null)
            {
              if (newPlaylist != null)
              {
                final Intent i = new Intent();
                i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = newPlaylist;

                i.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(i);
              }
            }
            else
            {
              // broadcast failure to load playlist
              final Intent i = new Intent();
              i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // The reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
              i.putExtra(EXTRA_STATUS, status.name());
              i.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(i);
            }
          }
          else
          {
            // The filename goes with the error broadcast so listeners can match it to their
            // request.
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
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is current at this moment. If there is none, savePlaylist
        // reports ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        savePlaylist(playlist, filename);
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Stays null when there is no current playlist, so that error broadcast carries no
        // playlist id.
        String playlistId = null;
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          playlistId = playlist.id;
          // The four array resource ids come from the caller. A missing extra gives 0, which is
          // not a valid resource id, so getStringArray would throw.
          final int filesArrayResource =
              intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesArrayResource =
              intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsArrayResource =
              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesArrayResource =
              intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs both the flag and a filename that is not the empty string. A null
          // filename passes this test, and savePlaylist then reports ERROR_SAVING.
          final boolean shouldSave = !"".equals(filename) ?
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

          Playlist expandedPlaylist = null;
          if (!cancelled)
          {
            if (playlist != null)
            {
              final Resources res = getResources();
              if (res != null)
              {
                // The new builder is published to the field first, so a cancel arriving during
                // addTracks or build can reach it.
                builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                if (builder != null)
                {
                  final String[] filesArray = res.getStringArray(filesArrayResource);
                  final String[] titlesArray = res.getStringArray(titlesArrayResource);
                  final String[] descriptionsArray = res.getStringArray(descriptionsArrayResource);
                  final String[] trackTypesArray = res.getStringArray(trackTypesArrayResource);

                  // Copies the source playlist's metadata, so the expanded playlist keeps the same
                  // id, title and details and only its tracks come from the resources.
                  builder.author = playlist.author;
                  builder.image = playlist.image;
                  builder.description = playlist.description;
                  builder.info = playlist.info;

                  expandedPlaylist = builder.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                }
              }
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, playlistId);
            return;
          }
          // A builder cancelled during build makes the result count as cancelled even when build
          // returned a playlist.
          if (builder == null || !builder.isCancelled()) // Cancelled?
          {
            if (expandedPlaylist != null)
            {
              setStatus(PlaylistStatus.EXPANDED);

              if (expandedPlaylist != null)
              {
                final Intent i = new Intent();
                i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                sendBroadcast(i);
              }
              // Runs after the expanded broadcast, so listeners learn of the new playlist before
              // the save result arrives.
              if (shouldSave)
              {
                savePlaylist(expandedPlaylist, filename);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError((String)null, playlistId);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null, playlistId);
        }
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Returns the playlist only when the load was not cancelled, did not fail and is fresh.
   * Otherwise it returns null and leaves the reason in status. On cancellation status stays
   * LOADING, and the caller sets CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    final Playlist result = null;
    Playlist loadedPlaylist = result;

    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Taken before load, so the time spent reading the file does not add to the age.
        final long now = System.currentTimeMillis();
        loader.load(Radio187130_PlaylistManager.this, filename);
        if (!loader.isCancelled())
        {
          if (!loader.hasFailed())
          {
            final long age = now - loader.timestamp;
            // Example: maxAge 86400000 and a timestamp 90000000 ms before now gives age 90000000 >
            // maxAge, so the result is STALE. A timestamp in the future makes the age negative and
            // also counts as STALE.
            if (maxAge <= 0L || (age >= 0L && age <= maxAge))
            {
              loadedPlaylist = loader.createPlaylist(Radio187130_PlaylistManager.this);
              setStatus(PlaylistStatus.FRESH);
            }
            else
            {
              setStatus(PlaylistStatus.STALE);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is caught before its parent IOException, so a missing file is told
        // apart from a read error.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loadedPlaylist;
  }

  /**
   * The status must already be set, because its name is copied into the broadcast. Filename and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    final Intent i = new Intent();
    i.setAction(ACTION_BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      i.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(i);
  }

  /**
   * Saves the playlist to the given file and broadcasts the result.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean success = false;
    // A null playlist, or a null or empty filename, skips saving and falls through to the
    // ERROR_SAVING broadcast.
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);

      // Replaces the loader field with one wrapping the playlist, so a cancel intent marks this
      // save loader. onDestroy leaves it alone while status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      {
        try
        {
          loader.save(Radio187130_PlaylistManager.this, filename);
          success = true;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        if (success)
        {
          setStatus(PlaylistStatus.SAVED);

          final Intent i = new Intent();
          i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(i);
        }
      }
    }
    if (!success)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes synchronously on the worker thread, so readStatus called right after this
   * returns sees the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    final SharedPreferences statusPreferences = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    if (statusPreferences != null)
    {
      final Editor editor = statusPreferences.edit();
      if (editor != null)
      {
        editor.putString(ST_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued. This lets a cancel reach
   * a job already running in onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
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
    }
    // The cancel intent is still passed to super and queued; onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  public Radio187130_PlaylistManager()
  {
    super("Radio187130_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return Radio187130_PlaylistManager.currentPlaylist;
  }

  /**
   * Reads the stored status rather than the instance field. It can be called with no service
   * running and reflects the last status written, even after the service has stopped. A missing
   * key gives UNKNOWN.
   */
  static PlaylistStatus readStatus(final ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences statusPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    if (statusPreferences != null && statusPreferences.contains(ST_STATUS))
    {
      // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
      // constant name.
      status = PlaylistStatus.valueOf(statusPreferences.getString(ST_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(final ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    boolean expanding = status == PlaylistStatus.EXPANDING;
    return expanding;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    boolean loadingOrExpanding =  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    return loadingOrExpanding;
  }

  /**
   * True while a save or an expand is in progress. Expand can end in a save when the
   * save-after-expanding flag is set.
   */
  static boolean isSavingOrExpanding(final ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    boolean loadingOrExpanding =  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    return loadingOrExpanding;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    Radio187130_PlaylistManager.currentPlaylist = playlist;
  }
}
