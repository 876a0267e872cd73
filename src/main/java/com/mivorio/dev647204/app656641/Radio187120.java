/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * play, pause and stop buttons, a time label and track-info dialogs. The playlist is built in one
 * of two ways. It is either built straight from resource arrays in onCreate, or, when it is
 * expandable, loaded, expanded and saved by Radio187120_PlaylistManager, which reports back
 * through broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service and
 * registers the receivers, onStop undoes this and saves the playlist, and the service connection
 * reconciles the service's playlist with currentPlaylist. Track info uses two dialogs: id 3 shows
 * progress while a task fetches details, then id 2 displays them. Requests to set a track as
 * ringtone, notification or alarm sound pass through write-settings and storage permission checks,
 * with the choice held in pendingType and pendingPosition.
 */
package com.mivorio.dev647204.app656641;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu callback, so all row and button input arrives in this class.
 */
public class Radio187120 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  /**
   * -1 means not yet set; onCreate fills it once, and it is passed to AppInfo.getAppName to build
   * the fallback share text.
   */
  int appId = -1;

  @Override
  protected boolean isParentReachable() {
    // parentChecker is static, so every instance of this activity shares one checker.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    Resources res = getResources();
    return res.getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }


  /**
   * Background pass that reconciles the cache service's entries with the playlist and the live
   * playback state, working through the radio field. doInBackground returns a Boolean telling
   * whether any entry changed, and onPostExecute uses it to decide whether the list must redraw.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio187120 radio;
    @Override
    protected Object doInBackground(Object[] params) {
      boolean syncWasNeeded = false;
      // Nothing can be reconciled without both a playlist and the cache service, so the task then
      // returns false.
      if (radio.currentPlaylist != null && radio.audioCacheService != null) {
        boolean keepCached = CachePreferences.isCachingEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
        if (radio.audioService != null) {
          // startingPlaylist is true only when the service holds this playlist; otherwise
          // currentItem is the empty item, so isItem is false for every row.
          boolean startingPlaylist = radio.currentPlaylist.matches(radio.audioService.getPlaylist());
          AudioItem currentItem = (startingPlaylist) ? radio.audioService.getCurrentItem() : AudioItem.empty();
          int sz = radio.currentPlaylist.size();
          for (int i=0; i<sz; ++i) {
            // Checked on each iteration so that onStop's cancel(true) ends the loop early instead
            // of finishing the whole playlist.
            if (isCancelled()) {
              break;
            }
            AudioItem item = radio.currentPlaylist.getItem(i);
            if (item != null) {
              String path = item.uri;
              boolean isItem = item.matches(currentItem);
              if (radio.audioCacheService.contains(path)) {
                CacheItem citem = radio.audioCacheService.getItem(path);
                if (citem.cached) {
                  // A downloaded flag is dropped when caching is switched off or the file is no
                  // longer on disk, so rows never claim a download that is missing.
                  if (!keepCached || !radio.cachedFileExists(path)) {
                    radio.audioCacheService.setDownloaded(path, false);
                    syncWasNeeded = true;
                  }
                }
                CacheItem.CacheState state = citem.state;
                // With auto-download on, queued entries start downloading, except items that are
                // not downloadable and live streams, which cannot be cached.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                    radio.audioCacheService.download(item.uri, false, false);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  // A PLAYING or STREAMING mark on any row other than the service's current item
                  // is stale, so it is reset to STOPPED.
                  if (!startingPlaylist || !isItem) {
                    radio.audioCacheService.setState(path, CacheItem.CacheState.STOPPED);
                    syncWasNeeded = true;
                  }
                }
              }
              // The current item's cache state mirrors the service: playing and streaming gives
              // STREAMING, playing from a file gives PLAYING, and paused gives PAUSED; a stopped
              // service leaves the state unchanged.
              if (startingPlaylist && isItem) {
                if (radio.audioService.isPlaying()) {
                  if (radio.audioService.isStreaming()) {
                    radio.audioCacheService.setState(path, CacheItem.CacheState.STREAMING);
                    syncWasNeeded = true;
                  } else {
                    radio.audioCacheService.setState(path, CacheItem.CacheState.PLAYING);
                    syncWasNeeded = true;
                  }
                }
                else if (radio.audioService.isPaused()) {
                  radio.audioCacheService.setState(path, CacheItem.CacheState.PAUSED);
                  syncWasNeeded = true;
                }
              }
            }
          }
        } else {
          // Without a bound audio service only the downloaded-flag check runs, since no playback
          // state is available to mirror.
          int sz = radio.currentPlaylist.size();
          for (int i=0; i<sz; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = radio.currentPlaylist.getItem(i);
            if (item != null) {
              String path = item.uri;
              if (radio.audioCacheService.contains(path)) {
                CacheItem citem = radio.audioCacheService.getItem(path);
                if (citem.cached) {
                  if (!keepCached || !radio.cachedFileExists(path)) {
                    radio.audioCacheService.setDownloaded(path, false);
                    syncWasNeeded = true;
                  }
                }
              }
            }
          }
        }
      }
      // Boxed so the untyped AsyncTask can return it; onPostExecute casts it back.
      return new Boolean(syncWasNeeded);
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean syncWasNeeded = (Boolean)result;
      // The adapter is redrawn only when the task was not cancelled and at least one cache entry
      // actually changed.
      if (!isCancelled() && syncWasNeeded) {
        if (radio.recyclerView != null) {
          RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    /**
     * Cancellation needs no cleanup here; the isCancelled checks in the loop and in onPostExecute
     * already stop the work.
     */
    @Override
    protected void onCancelled() {
    }
  }

  /**
   * Request code for the system write-settings screen, matched in onActivityResult.
   */
  private static final int REQUEST_CODE_SET_RINGTONE = 50;

  /**
   * These three codes serve both as permission request codes and as pendingType values;
   * requestStoragePermission and onRequestPermissionsResult map them to
   * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
   */
  private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
  private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND = 3;

  /**
   * -1 in both means no request is in flight; they carry the context-menu choice across the
   * settings screen and the permission prompt, and are reset once that flow ends.
   */
  private int pendingType = -1;
  private int pendingPosition = -1;

  private static boolean firstRun = true;
  /**
   * Static, so the reachability check in isParentReachable uses one shared checker for all
   * instances.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Keys in this activity's private preferences, written by saveListIndex; updateAdapter reads the
   * list index back to restore the scroll position.
   */
  private static final String IDC_LIST_INDEX = "listIndex";
  private static final String IDC_PLAYER_STATE = "playerState";
  private static final String IDC_CURRENT_TRACK = "currentTrack";

  /**
   * Keys for the saved-instance bundle, written in onSaveInstanceState and read back in onCreate.
   */
  private static final String IDC_LAST_BAD_7_HTML = "LastBad7Html";
  private static final String IDC_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String IDC_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String IDC_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String IDC_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private static final String IDC_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String IDC_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String IDC_STATUS_TEXT = "StatusText";

  private static final String IDC_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String IDC_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String IDC_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String IDC_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String IDC_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String IDC_TRACK_INFO_DESC = "TrackInfoDescription";

  /**
   * Holds the uri of the last live stream whose info lookup came back empty, so differsFromLastBad
   * can skip fetching it again.
   */
  volatile String lastBadHtml;
  /**
   * True while dialog 2 is open; its OK and cancel handlers clear it, and while it is true
   * onCreate passes a zero max age instead of one day when loading.
   */
  boolean showingTrackInfo;
  /**
   * Scroll offset of the description area, captured on save and reapplied by onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Inflated by onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to reach
   * the dialog's fields.
   */
  private View trackInfoView;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoShoutcast;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoDescription;
  /**
   * Non-null while a track-info fetch is pending; it is saved as a parcelable, so a restart can
   * tell that a fetch was underway.
   */
  AudioItem trackInfoItem;
  /**
   * The running info task, kept so the progress dialog's cancel handler and onDestroy can cancel
   * it.
   */
  TrackInfoTask trackInfoTask;

  /**
   * Last text given to setTrackTitle, kept so it survives recreation and so the receiver can test
   * it against the no_track placeholder.
   */
  private String statusText;
  /**
   * Null until the menu is built, or when the refresh item was removed; showRefreshProgress falls
   * back to deferring while it is null.
   */
  private MenuItem refreshItem;
  /**
   * Records a spinner request made before the menu existed; onCreateOptionsMenu honours it once
   * refreshItem is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * A single Toast is reused so that rapid mode changes replace the message instead of queueing
   * several.
   */
  private Toast toast = null;
  /**
   * Overwritten by applyTheme; primaryColor tints the controls and time and title text.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;

  private int toolbarColor;

  /**
   * True when the playlist is managed by Radio187120_PlaylistManager; it gates saving in onStop
   * and reloading in onRestart.
   */
  private boolean playlistExpandable;

  // member data used when restoring saved state
  private boolean pendingStart;

  private boolean retainingConfig;

  /**
   * Set by audioConnection once bound and nulled in onDestroy; most paths test it for null, since
   * binding finishes asynchronously.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Set by cacheConnection when the cache service connects.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private CacheLoader cacheLoader;

  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  private TextView currentTimeView;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  private Playlist currentPlaylist;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * serviceBinding is set before bindService and serviceBound once connected; together they stop a
   * second bind, and onStop unbinds when either flag is set, even before the connection arrives.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * Gate both the context-menu entries and their handlers for setting a track as ringtone,
   * notification or alarm sound.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;

  /**
   * shareVisible decides whether the toolbar share item is shown; shareEnabled gates the row
   * context-menu share entry.
   */
  private boolean shareEnabled = true;
  private boolean shareVisible = true;

  /**
   * Toggled by blinkTimer on each tick to flash the time label.
   */
  private boolean timeVisible = false;

  /**
   * Created with the activity, so runnables posted to it run on the UI thread; dialog changes
   * started from task callbacks go through it.
   */
  private final Handler handler = new Handler();

  /**
   * -1 until onCreate reads the display rotation.
   */
  private int displayRotation = -1;

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setToolbarTitle(R.string.Radio187120_activity_title);


    // inflate the playback control panel
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    // The stub is swapped for the radio control layout; if the layout inflates nothing, the stub
    // is hidden so it takes no space.
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID the inflated root keeps whatever id its own layout gives it instead of taking
      // the stub's id.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // setup playing control buttons
    if (playButton == null) {
      // Each button is looked up only if not already set, then wired to onClick; missing buttons
      // are skipped, not fatal.
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // The recycler is required and dereferenced without a check; the adapter itself is attached
    // later by updateAdapter.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appId == -1) {
      // Only filled when still at its -1 default.
      appId = AppInfo.getThemeColor(this);
    }

    // restore member data from saved instance
    boolean gettingTrackInfo = false;
    // Restores the track-info dialog contents, the status text and the menu flags after
    // recreation; a fresh launch leaves the defaults.
    if (icicle != null) {
      showingTrackInfo = icicle.getBoolean(IDC_SHOWING_TRACK_INFO);
      lastBadHtml = icicle.getString(IDC_LAST_BAD_7_HTML);
      // A saved item means a fetch was underway, which also suppresses the daily reload below.
      trackInfoItem = (AudioItem) icicle.getParcelable(IDC_GETTING_TRACK_INFO);
      gettingTrackInfo = trackInfoItem != null;
      trackInfoTitle = icicle.getString(IDC_TRACK_INFO_TITLE);
      trackInfoAlbum = icicle.getString(IDC_TRACK_INFO_ALBUM);
      trackInfoArtist = icicle.getString(IDC_TRACK_INFO_ARTIST);
      trackInfoYear = icicle.getString(IDC_TRACK_INFO_YEAR);
      trackInfoShoutcast = icicle.getString(IDC_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = icicle.getString(IDC_TRACK_INFO_DESC);
      trackInfoScrollY = icicle.getInt(IDC_TRACK_INFO_SCROLL_Y, 0);

      statusText = icicle.getString(IDC_STATUS_TEXT);
      // Puts the last status line back on the title label at once, without waiting for the
      // service.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = icicle.getBoolean(IDC_START_PROGRESS_WHEN_READY);
      needRefreshAction = icicle.getBoolean(IDC_NEED_REFRESH_ACTION);
      playlistExpandable = icicle.getBoolean(IDC_PLAYLIST_IS_EXPANDABLE);
    }

    // True only on a fresh launch; updateAdapter or onServiceConnected may then start track 0 once
    // and clear it.
    pendingStart = icicle == null;

    // When the manager is idle, the playlist source is chosen here; when it is busy, its broadcast
    // will deliver the playlist later.
    if (!Radio187120_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(
        this,
        R.array.Radio187120_track_types,
        R.array.Radio187120_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // if not showing track info and not restarting a pending download,
        // download and update the playlist once a day
        long staleMillis = 0l;
        if (!showingTrackInfo && !gettingTrackInfo) {
          // 24 × 60 × 60 = 86,400 seconds, widened to long before multiplying by 1000, giving
          // 86,400,000 ms, a one-day maximum age; 0 is passed instead while track info is showing
          // or being fetched.
          staleMillis = (long)(24 * 60 * 60) * 1000;
        }
        loadPlaylist(staleMillis);
      } else {
        // A non-expandable playlist is built synchronously from the resource arrays and shown at
        // once, with no manager round trip.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio187120/radio_playlist_656641_647204_187120";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
            this,
            R.array.Radio187120_track_files,
            R.array.Radio187120_track_titles,
            R.array.Radio187120_track_descriptions,
            R.array.Radio187120_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = currentShuffleMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClassName = getClass().getName();
        currentPlaylist = resourceBuilder.build();
        updateAdapter();
      }
    } else {
      // On a fresh launch during a manager run the expandable flags are recomputed; after
      // recreation they came from the bundle.
      if (icicle == null) {
        playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Radio187120_track_types,
          R.array.Radio187120_track_files);
        needRefreshAction = playlistExpandable;
      }
      // If an expansion is running, the spinner is requested; it is deferred until the menu
      // exists.
      if (Radio187120_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.showBanner(
      this,
      (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 tells applyTheme to derive the control color from the toolbar theme.
    applyTheme(-1);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only a managed playlist is refreshed: a status of EXPANDED triggers a fresh expansion, and
    // SAVED reloads the file with a one-day maximum age (86,400,000 ms).
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio187120_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000L);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayMode(this);
    // Binds at most once per start; the START action and PLAYER_TYPE extra go to the service along
    // with the bind.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when null; onStop unregisters it and sets it
    // back to null, so the next onStart registers it again.
    if (audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, audioFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter setFilter = new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
      setFilter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
      setFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, setFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Brings buttons and time up to date from the service if it is already bound; otherwise
    // onServiceConnected does it.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // progressUpdater reposts itself on either the seek bar or the time label, so callbacks are
    // removed from both to end the loop.
    if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
    if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
    // The blink is stopped and the label forced visible, so it is not left hidden mid-blink.
    if (blinkTimer != null) blinkTimer.stop();
    if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
    // The managed playlist is saved unless the manager is already saving or expanding it.
    if (playlistExpandable) {
      if (!Radio187120_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds even if the connection has not arrived yet, then clears both flags so onStart can
    // bind again.
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Nulling these forces fresh lookups, and a null trackTitleView makes refreshPlaybackUi reload
    // the now-playing title.
    trackTitleView = null;
    seekBar = null;

    // Also clears any deferred spinner request.
    hideRefreshProgress();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // A running info fetch is cancelled so its callback does not try to show dialogs for a
    // destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;

    audioService = null;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Persists the scroll position and playlist state each time the activity leaves the
    // foreground.
    saveListIndex();
    retainingConfig = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // load fixed menu items
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // optionally display share button as larger action button
    // and optionally display or hide share button in overflow menu.
    if (shareVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for managed playlists; a spinner requested before the menu
    // existed is shown now.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.share: {
        String text = "";
        // Builds the share text from the service's now-playing text, skipping it when it is empty
        // or the no_track placeholder, then appends the uri when the item shows its url. Example:
        // title "Jazz Hour" with uri u gives listening_to("Jazz Hour") + " " + u.
        if (audioService != null && audioService.isActive()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.showsUrl()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += current.uri;
          }
        } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
          text = buildNowPlayingText(currentPlaylist.getCurrentItem());
        }
        // Falls back to listening_to with the app name, so the shared text is never empty.
        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.refresh: {
        // Saves the scroll position first, because expansion replaces the playlist and
        // updateAdapter restores the saved index.
        saveListIndex();
        expandPlaylist();
        handled = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      }
      // The shuffle cases leave handled false, so super.onOptionsItemSelected is called after the
      // mode is changed.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        // Repeat changes count as handled only when a playlist exists.
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      // This option only shows a toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The item is stored only while a fetch is pending; its presence is what onCreate reads as
    // gettingTrackInfo.
    if (trackInfoItem != null) {
      outState.putParcelable(IDC_GETTING_TRACK_INFO, trackInfoItem);
    }
    outState.putString(IDC_LAST_BAD_7_HTML, lastBadHtml);
    outState.putBoolean(IDC_SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read from the live dialog view only while the dialog is showing;
    // otherwise the earlier value stays in the field.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View sv = trackInfoView.findViewById(R.id.scrollview);
        if (sv != null) {
          trackInfoScrollY = sv.getScrollY();
          outState.putInt(IDC_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        }
      }
    }
    outState.putString(IDC_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(IDC_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(IDC_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(IDC_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(IDC_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(IDC_TRACK_INFO_DESC, trackInfoDescription);
    outState.putBoolean(IDC_START_PROGRESS_WHEN_READY, startProgressWhenReady);
    outState.putBoolean(IDC_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(IDC_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(IDC_STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is retaining state; onPause clears the flag.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch(id) {
      // Dialog 2 shows track details; its view is kept in trackInfoView so onPrepareDialog can
      // fill it each time it is shown.
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder = builder;
        builder = builder.setView(trackInfoView);
        // Both dismissal paths clear showingTrackInfo, so a restart does not reopen the dialog.
        builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dlg, int btnId) {
            showingTrackInfo = false;
          }
        });
        builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
        break;
      }
      // Dialog 3 is an indeterminate progress dialog; onPrepareDialog starts the actual fetch.
      case 3: {
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            // Cancelling stops the task and removes the dialog, so the next showDialog(3) builds
            // it afresh.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Runs on every show of dialog 2; each of the artist, album, year, shoutcast and description
    // sections shows its heading, divider and text only when its value is non-empty.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          // An empty or null title falls back to the track_has_no_title string.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            tv.setText(trackInfoTitle);
          } else {
            tv.setText(getString(R.string.track_has_no_title));
          }
        }

        View tv1 = trackInfoView.findViewById(R.id.artist_heading);
        View tv2 = trackInfoView.findViewById(R.id.artist_line);
        TextView tv3 = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (tv1 != null) tv1.setVisibility(View.VISIBLE);
          if (tv2 != null) tv2.setVisibility(View.VISIBLE);
          if (tv3 != null) {
            tv3.setText(trackInfoArtist);
            tv3.setVisibility(View.VISIBLE);
          }
        } else {
          if (tv1 != null) tv1.setVisibility(View.GONE);
          if (tv2 != null) tv2.setVisibility(View.GONE);
          if (tv3 != null) {
            tv3.setVisibility(View.GONE);
          }
        }

        tv1 = trackInfoView.findViewById(R.id.album_heading);
        tv2 = trackInfoView.findViewById(R.id.album_line);
        tv3 = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (tv1 != null) tv1.setVisibility(View.VISIBLE);
          if (tv2 != null) tv2.setVisibility(View.VISIBLE);
          if (tv3 != null) {
            tv3.setText(trackInfoAlbum);
            tv3.setVisibility(View.VISIBLE);
          }
        } else {
          if (tv1 != null) tv1.setVisibility(View.GONE);
          if (tv2 != null) tv2.setVisibility(View.GONE);
          if (tv3 != null) {
            tv3.setVisibility(View.GONE);
          }
        }

        tv1 = trackInfoView.findViewById(R.id.year_heading);
        tv2 = trackInfoView.findViewById(R.id.year_line);
        tv3 = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (tv1 != null) tv1.setVisibility(View.VISIBLE);
          if (tv2 != null) tv2.setVisibility(View.VISIBLE);
          if (tv3 != null) {
            tv3.setText(trackInfoYear);
            tv3.setVisibility(View.VISIBLE);
          }
        } else {
          if (tv1 != null) tv1.setVisibility(View.GONE);
          if (tv2 != null) tv2.setVisibility(View.GONE);
          if (tv3 != null) {
            tv3.setVisibility(View.GONE);
          }
        }

        tv1 = trackInfoView.findViewById(R.id.shoutcast_heading);
        tv2 = trackInfoView.findViewById(R.id.shoutcast_line);
        tv3 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (tv1 != null) tv1.setVisibility(View.VISIBLE);
          if (tv2 != null) tv2.setVisibility(View.VISIBLE);
          if (tv3 != null) {
            tv3.setText(trackInfoShoutcast);
            tv3.setVisibility(View.VISIBLE);
          }
        } else {
          if (tv1 != null) tv1.setVisibility(View.GONE);
          if (tv2 != null) tv2.setVisibility(View.GONE);
          if (tv3 != null) {
            tv3.setVisibility(View.GONE);
          }
        }

        tv1 = trackInfoView.findViewById(R.id.description_heading);
        tv2 = trackInfoView.findViewById(R.id.description_line);
        tv3 = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (tv1 != null) tv1.setVisibility(View.VISIBLE);
          if (tv2 != null) tv2.setVisibility(View.VISIBLE);
          if (tv3 != null) {
            tv3.setText(trackInfoDescription);
            tv3.setVisibility(View.VISIBLE);

            // The scroll is restored through post so it runs after the dialog lays out; scrolling
            // earlier would have no content height to scroll within.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (tv1 != null) tv1.setVisibility(View.GONE);
          if (tv2 != null) tv2.setVisibility(View.GONE);
          if (tv3 != null) {
            tv3.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Showing dialog 3 starts the fetch for trackInfoItem; the task's callback later replaces it
      // with dialog 2 through showTrackInfo.
      if (trackInfoItem != null) {
        AudioItem item = trackInfoItem;
        // Live streams are fetched remotely only when the uri differs from lastBadHtml; a repeat
        // of a failed uri goes straight to empty info.
        if (item.trackType.isLiveStream()) {
          if (differsFromLastBad(item.uri)) {
            trackInfoItem = item;
            TrackInfoTaskCallback callbacks = new TrackInfoTaskCallback() {
              @Override
              public void onTrackInfo(ShoutcastInfo info) {
                showTrackInfo(item, info);
              }
            };
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callbacks);
            trackInfoTask = task;
            task.execute(item.uri);
          } else {
            showTrackInfo(item, ShoutcastInfo.empty());
          }
        } else {
          trackInfoItem = item;
          TrackInfoTaskCallback callbacks = new TrackInfoTaskCallback() {
            @Override
            public void onTrackInfo(ShoutcastInfo info) {
              showTrackInfo(item, info);
            }
          };
          // Asset paths are prefixed with the playlist folder when it has one. Example: folder
          // "radio" and uri "a.mp3" open "radio/a.mp3".
          if (item.isAsset()) {
            AssetTrackInfoTask task = new AssetTrackInfoTask(callbacks);
            trackInfoTask = task;
            try {
              String filename = item.uri;
              String folder = currentPlaylist.folder;
              if (folder != null && !"".equals(folder)) {
                filename = folder + "/" + filename;
              }
              AssetFileDescriptor fd = getAssets().openFd(filename);
              task.execute(fd);
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                final AudioItem failedItem = item;
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                    String title = (failedItem != null && failedItem.title != null && failedItem.title.length() > 0) ?
                                   failedItem.title :
                                   getString(R.string.track_has_no_title);
                    trackInfoTitle = title;
                    trackInfoShoutcast = "";
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description becomes the no_track_info message formatted with the uri,
                    // then a line break, then the uri again.
                    trackInfoDescription =
                      getString(R.string.no_track_info, failedItem.uri) +
                      System.getProperty("line.separator") +
                      failedItem.uri;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          } else {
            // Items that are neither assets nor live streams are fetched remotely by uri.
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callbacks);
            trackInfoTask = task;
            task.execute(item.uri);
          }
        }
      } else {
        // Without a pending item a placeholder dialog is shown, with no title and the
        // no_current_track text.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
              trackInfoTitle = getString(R.string.track_has_no_title);
              trackInfoShoutcast = "";
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = getString(R.string.no_current_track);
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
            }
          });
        }
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, as for a row no longer bound, are ignored.
    if (position >= 0) {
      playTrack(position);
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // The group id encodes the action and the item id carries the row position;
    // onContextItemSelected decodes both.
    if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
      AudioItem item = currentPlaylist.getItem(position);
      // Track info is offered only when the row has an item; otherwise just a generic header is
      // set.
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a device with telephony, as hasPhone reports.
      if (ringtoneEnabled && hasPhone()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The position comes back from the item id set in onCreateItemContextMenu; -1 means the item
    // is not one of this list's entries.
    int position = menuItem.getItemId();
    boolean handled = false;
    if (position != -1) {
      switch (menuItem.getGroupId()) {
        case 1: // set as ringtone
          // The flow needs write-settings access first (on API 23 and later), then storage
          // permission; either step can detour through a system screen with the choice parked in
          // pendingType and pendingPosition.
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE, position);
            } else {
              requestSettingsPermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE, position);
            }
          }
          break;
        case 2: // set as notification sound
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND, position);
            } else {
              requestSettingsPermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND, position);
            }
          }
          break;
        case 3: // set as alarm sound
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND, position);
            } else {
              requestSettingsPermission(REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND, position);
            }
          }
          break;
        case 4: // share
          if (shareEnabled) {
            Intent intent = null;
            String text = "";
            // Share builds the text for the chosen row, not for the playing track, and falls back
            // to the app name.
            if (currentPlaylist != null) {
              AudioItem item = currentPlaylist.getItem(position);
              if (item != null) {
                text = buildNowPlayingText(item);
                if (text.length() == 0) {
                  text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case 6: // show track info
          if (currentPlaylist != null) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
              item.trackType.isLiveStream();
              // Storing the item before showDialog(3) is what lets onPrepareDialog start the
              // fetch.
              trackInfoItem = item;
              showDialog(3);
            }
          }
          break;
        // Groups 11 and 12 download a non-live, downloadable item, with autoplay on or off; they
        // call the service directly if bound, or send it an intent otherwise.
        case 11:
          if (currentPlaylist != null) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(item.uri, false, true);
              } else {
                Intent cacheIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item.uri);
                cacheIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
                startService(cacheIntent);
              }
            }
          }
          break;
        case 12:
          if (currentPlaylist != null) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(item.uri, false, false);
              } else {
                Intent cacheIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item.uri);
                cacheIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
          break;
        // Cancels a download, but only when the cache service is bound.
        case 13:
          if (currentPlaylist != null && audioCacheService != null) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
              audioCacheService.cancel(item.uri);
            }
          }
          break;
        case 14:
          playTrack(position);
          break;
        case 15:
          playTrack(position);
          break;
        // Pause and stop act only when the row is the current track of the playlist the service is
        // holding.
        case 16:
          if (audioService != null && currentPlaylist != null) {
            boolean playing = currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
            if (playing) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(pauseIntent);
            }
          }
          break;
        case 17:
          if (audioService != null && currentPlaylist != null) {
            boolean playing = currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
            if (playing) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(stopIntent);
            }
          }
          break;
        // Resets the saved progress to 0; if the row is playing, the player is released first. The
        // list redraws whenever progress was reset.
        case 18:
          if (audioService != null && currentPlaylist != null) {
            boolean playing = currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
            boolean syncWasNeeded = false;
            if (playing) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.releasePlayer();
              if (audioCacheService != null) {
                audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
              }
              syncWasNeeded = true;
            } else {
              if (audioCacheService != null) {
                audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                syncWasNeeded = true;
              }
            }
            if (syncWasNeeded) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deletes the cached file, directly when bound or through a DELETE intent otherwise.
        case 19:
          if (currentPlaylist != null) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
              if (audioCacheService != null) {
                audioCacheService.delete(item.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item.uri);
                startService(intent);
              }
            }
          }
          break;
        // Unknown groups return super's result directly, skipping handled = true.
        default:
          return super.onContextItemSelected(menuItem);
      }
      handled = true;
    } else {
      handled = super.onContextItemSelected(menuItem);
    }
    return handled;
  }

  private void applyTheme(int color) {
    // -1 means derive the color from the toolbar theme; if the theme has no toolbar resource,
    // primaryColor keeps its previous value.
    if (color == -1) {
      int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        int toolbarThemeValue = ThemeUtils.getToolbarColor(this, resId);
        primaryColor = ThemeUtils.getControlColor(toolbarThemeValue);
      }
    } else {
      primaryColor = color;
    }

    // secondaryColor starts equal to primaryColor and is replaced by a tint of the toolbar color
    // when the theme provides one.
    secondaryColor = primaryColor;
    int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      int toolbarThemeValue = ThemeUtils.getToolbarColor(this, resId);
      secondaryColor = ThemeUtils.getTintColor(toolbarThemeValue, primaryColor);
    }

    ImageView iv;

    // Applies primaryColor to the play, pause and stop icons and to the title and time text.
    iv = (ImageView)findViewById(R.id.play);
    if (iv != null) {
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView)findViewById(R.id.pause);
    if (iv != null) {
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView lblTitle = (TextView)findViewById(R.id.track_title);
    if (lblTitle != null) {
      lblTitle.setTextColor(primaryColor);
    }
    lblTitle = (TextView)findViewById(R.id.time_current);
    if (lblTitle != null) {
      lblTitle.setTextColor(primaryColor);
    }
    iv = (ImageView)findViewById(R.id.stop);
    if (iv != null) {
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarThemeColor, int themeColor) {
    // -1 means no toolbar color, so the control bar background is left alone; the theme color is
    // applied in either case.
    if (toolbarThemeColor != -1) {
      toolbarColor = toolbarThemeColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyTheme(themeColor);
  }

  private boolean differsFromLastBad(String html) {
    // Null never counts as differing, so a null uri is treated like the last bad one and is not
    // fetched.
    return html != null && !html.equals(lastBadHtml);
  }

  // true if the cache service has a file on disk for this path
  private boolean cachedFileExists(String path) {
    // Null or empty paths return false without touching the disk; otherwise the cache service maps
    // the path to a file that is checked for existence.
    return audioCacheService != null && path != null && path.length() > 0 &&
      new File(audioCacheService.getPath(path)).exists();
  }

  void showTrackInfo(AudioItem item, final ShoutcastInfo info) {
    // Called from a task callback; clearing these first marks the fetch as finished before the UI
    // updates.
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      final AudioItem foundItem = item;

      // Dialog changes are posted to the UI handler, since the callback may arrive outside a
      // dialog lifecycle call.
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          // The empty marker is compared by identity, so only the shared ShoutcastInfo.empty()
          // instance counts as no data.
          if (info != null && info != ShoutcastInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            // A stream's current song is appended under the item title after a blank line; without
            // one, only the item title is shown.
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = foundItem.title + lineSep + lineSep + info.getSongTitle();
            } else {
              trackInfoTitle = foundItem.title;
            }
            StringBuilder sb = new StringBuilder();
            String onlineStatus = null;
            // Any non-zero status reads as online; the listener counts and bitrate follow on
            // separate lines.
            if (info.status != 0) {
              onlineStatus = getString(R.string.metadata_status_online);
            } else {
              onlineStatus = getString(R.string.metadata_status_offline);
            }
            sb.append(onlineStatus);
            sb.append(lineSep).append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            sb.append(lineSep).append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            sb.append(lineSep).append(getString(R.string.metadata_max_listeners, info.maxListeners));
            sb.append(lineSep).append(getString(R.string.metadata_bitrate, info.bitrate));
            trackInfoShoutcast = sb.toString();
          } else {
            trackInfoTitle = foundItem.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = foundItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          // An empty result remembers the uri, so the next request for it skips the network.
          if ((info == null || info == ShoutcastInfo.empty()) && differsFromLastBad(foundItem.uri)) {
            lastBadHtml = foundItem.uri;
          }
        }
      });
    }
  }

  // hands the loaded playlist to the audio service, keeping the playing track selected
  private void syncPlaylistWithService(Playlist newPlaylist) {
    // Hands newPlaylist to the service; when the service is holding a different but matching
    // playlist, it first carries over the service's current track position.
    if (audioService != null && newPlaylist != null) {
      Playlist playlist = audioService.getPlaylist();
      if (playlist != null) {
        Playlist.prepare();
        // If the service's playlist equals currentPlaylist the index fix-up is skipped; if it does
        // not match newPlaylist at all, nothing is handed over.
        if (!playlist.isEqualTo((Object) currentPlaylist)) {
          if (!playlist.matches(newPlaylist)) {
            return;
          }
          // The service's index is kept while it still points at the service's current item;
          // otherwise the item is searched in newPlaylist, by identity and then by uri.
          int playlistPos = playlist.getCurrentIndex();
          if (playlistPos == -1 || !AudioItem.areSame(playlist.getItem(playlistPos), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              playlistPos = newPlaylist.indexOf(currentItem);
              if (playlistPos == -1) {
                playlistPos = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              playlistPos = -1;
            }
          }
          // Only a valid index is applied, so -1 from a failed search leaves newPlaylist's own
          // index alone.
          if (newPlaylist.isValidIndex(playlistPos)) {
            newPlaylist.setCurrentIndex(playlistPos);
          }
        }
        // The playback state is copied so the new playlist reports the same state as the service.
        newPlaylist.state = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }


  /**
   * Updates the controls from service broadcasts, but only while the service is playing this
   * screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
        intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
        // Unknown state names are dropped before valueOf, which would throw on them.
        if (!AudioService.PlaybackState.isName(stateName)) return;
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          // Preparing shows the now-playing title, switches to the pause button, starts the time
          // blink and resets position to 0:00.
          case Preparing:
            if (audioService != null) {
              String trackTitle = audioService.getNowPlayingText();
              setTrackTitle(trackTitle);
            }
            updatePlayPauseButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            // Playing goes through refreshPlaybackUi, which also restarts the one-second progress
            // updates.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.stop();
            }
            break;
          // The seek bar may have been nulled by onStop, so it is looked up again before being
          // reset.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // On stop the title is blanked unless it already shows the no_track placeholder.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }

        // Every handled state change redraws the rows so the playing marker follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seconds = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seconds);
          setCurrentTime(TimeFormatter.format(seconds));
        } else {
          int seconds = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
          setCurrentTime(TimeFormatter.format(seconds));
        }
      }
      else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String trackTitle = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
        // An empty title becomes the no_track text; a real title is blanked when the service is
        // stopped and the status is not the placeholder.
        if (trackTitle == null || trackTitle.length() == 0) {
          trackTitle = getString(R.string.no_track);
        } else {
          if (audioService != null &&
            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
            trackTitle = "";
          }
        }
        setTrackTitle(trackTitle);
      }
      else if ("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
        // Error messages replace the title line; a missing message leaves it unchanged.
        String message = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Receives the results of loadPlaylist, savePlaylist and expandPlaylist from the manager
   * service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before currentPlaylist is replaced, so it compares the service with the old
        // playlist; a service with no playlist counts as a match.
        boolean startingPlaylist =
          (audioService != null) &&
          ((audioService.getPlaylist() == null) ||
          audioService.getPlaylist().matches(currentPlaylist));
        // A loaded playlist gets repeat OFF and keeps the shuffle mode of the playlist it
        // replaces.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();

        Playlist newPlaylist = Radio187120_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          currentPlaylist = newPlaylist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;
          // Order matters: first align with the service's track position, then redraw the list,
          // then persist.
          syncPlaylistWithService(currentPlaylist);
          updateAdapter();
          savePlaylist();
          if (startingPlaylist) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          // A paused service should not blink the time, so the blink started elsewhere is stopped.
          if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.stop();
              }
            }
          }
        }
      } else if ("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no saved copy to load, a fresh expansion is started.
        expandPlaylist();
      } else if ("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Handled like a load but not saved here, since the expand request asked the manager to
        // save afterwards.
        boolean startingPlaylist =
          (audioService != null) &&
          ((audioService.getPlaylist() == null) ||
          audioService.getPlaylist().matches(currentPlaylist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();

        Playlist newPlaylist = Radio187120_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          currentPlaylist = newPlaylist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;
          syncPlaylistWithService(currentPlaylist);
          updateAdapter();
          if (startingPlaylist) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
          }
        }
        // The spinner is hidden even when the manager returned no playlist.
        hideRefreshProgress();
      } else if ("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // Only ERROR_EXPANDING has an effect, hiding the spinner; other statuses are ignored.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    // Before API 23 there is no runtime write-settings grant, so writing is assumed to be allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  private void showPermissionDialog(
    final String message,
    final DialogInterface.OnClickListener listener,
    final DialogInterface.OnCancelListener cancelListener) {

    // The same listener handles both buttons; callers switch on which to tell OK from cancel.
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, listener);
    builder.setNegativeButton(android.R.string.cancel, listener);
    builder.setOnCancelListener(cancelListener);
    android.support.v7.app.AlertDialog dlg = builder.create();
    dlg.show();
  }

  private void requestSettingsPermission(final int type, final int position) {
    // Stored so onActivityResult can resume the flow after the settings screen returns.
    pendingType = type;
    pendingPosition = position;

    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dlg, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package uri opens the write-settings page for this app directly.
            intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
            startActivityForResult(intent, REQUEST_CODE_SET_RINGTONE);
            break;
          }
          default:
            // Any button other than OK abandons the request.
            pendingType = -1;
            pendingPosition = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dlg) {
        pendingType = -1;
        pendingPosition = -1;
      }
    };

    showPermissionDialog(message, listener, cancelListener);
  }

  private void requestStoragePermission(final int type, final int position) {
    pendingType = type;
    pendingPosition = position;

    // When permission is missing, a rationale dialog is shown first if the system asks for one;
    // the type doubles as the request code.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
      PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(
        this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dlg, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                ActivityCompat.requestPermissions(
                  Radio187120.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingType);
                break;
              }
              default:
                pendingType = -1;
                pendingPosition = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dlg) {
            pendingType = -1;
            pendingPosition = -1;
          }
        };

        showPermissionDialog(message, listener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(
          Radio187120.this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type);
      }
    } else {
      // Already granted, so the sound is set at once and the pending values are cleared.
      switch (type) {
        case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND:
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND:
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingType = -1;
      pendingPosition = -1;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_SET_RINGTONE:
        // On return from settings the check runs again; if access was granted, the flow continues
        // to the storage step with the remembered choice.
        if (canWriteSettings()) {
          if (pendingType != -1 && pendingPosition != -1) {
            requestStoragePermission(pendingType, pendingPosition);
          }
        } else {
          pendingType = -1;
          pendingPosition = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      String permissions[],
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
        // An empty grantResults array, as when the prompt is dismissed, is treated as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Cleared after any result, so a stale position can never be reused.
    pendingType = -1;
    pendingPosition = -1;
  }

  private void setAsSound(int position, int type) {
    String state = Environment.getExternalStorageState();
    // Needs mounted external storage; otherwise a toast names the sound type that could not be
    // set.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (currentPlaylist != null) {
        // An out-of-range position yields null and the could-not-get-item toast.
        AudioItem item = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
        if (item != null) {
          // Live streams cannot be stored as sounds, and a ringtone needs telephony; both cases
          // only show a toast.
          if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
          } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // SetRingtoneService receives the item, the playlist folder and the RingtoneManager
            // type, and reports back by broadcast.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
            intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  private boolean hasPhone() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no phone.
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }


  /**
   * Maps a RingtoneManager type to its label and throws IllegalArgumentException for any other
   * type.
   */
  private String typeLabel(int type) {
    String retVal = null;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        retVal = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        retVal = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        retVal = getString(R.string.alarm_sound);
        break;
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return retVal;
  }

  private void playTrack(int index) {
    if (currentPlaylist != null) {
      // The selection moves even when no service is bound, so the row highlight follows the tap.
      currentPlaylist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // Playback needs both the adapter item and a bound service; otherwise only the index changes.
    AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(currentPlaylist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent playIntent =
        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      // The service plays the given index of the playlist just handed to it.
      playIntent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", index);
      startService(playIntent);

      // Nulling the title view makes refreshPlaybackUi fetch the new now-playing text.
      trackTitleView = null;
      // Binding with the play intent covers a tap that arrives before the connection exists;
      // onServiceConnected then refreshes the UI.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  private void loadPlaylist(long staleMillis) {
    // Asks the manager to load the JSON file no older than staleMillis; the answer arrives as
    // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    Intent intent =
      new Intent("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager.action.LOAD",
        null,
        this,
        Radio187120_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187120_playlist.json");
    intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", staleMillis);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent =
      new Intent("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager.action.SAVE",
        null,
        this,
        Radio187120_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187120_playlist.json");

    // The playlist is handed over through a static setter before the service starts, because the
    // intent carries only the file name.
    Radio187120_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    startService(intent);
  }

  private void expandPlaylist() {
    Intent intent =
      new Intent("com.mivorio.dev647204.app656641.Radio187120.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Radio187120_PlaylistManager.class);

    // A playlist with the same path and modes as onCreate's is handed to the manager, which fills
    // it from the resource arrays named in the extras.
    Playlist.PlaylistBuilder currentBuilder = new Playlist.PlaylistBuilder(this);
    currentBuilder.path = "Radio187120/radio_playlist_656641_647204_187120";
    currentBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    currentBuilder.shuffleMode = currentShuffleMode();
    currentBuilder.repeatMode = Playlist.RepeatMode.OFF;
    currentBuilder.ownerClassName = getClass().getName();
    Playlist pendingPlaylist = currentBuilder.build();

    Radio187120_PlaylistManager.setCurrentPlaylist(pendingPlaylist);
    intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187120_track_files);
    intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187120_track_titles);
    intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187120_track_descriptions);
    intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187120_track_types);

    intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187120_playlist.json");
    // Asks the manager to save once expanded, so PLAYLIST_EXPANDED needs no separate save.
    intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  void updateAdapter() {
    if (recyclerView != null) {
      // The adapter is created once; later calls only swap its playlist, keeping the same
      // RecyclerView adapter.
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio187120));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(currentPlaylist);
        }
      }

      SharedPreferences pm = getPreferences(Context.MODE_PRIVATE);
      if (pm != null) {
        // Restores the scroll position saved by saveListIndex, defaulting to the top (0).
        int listIndex = pm.getInt(IDC_LIST_INDEX, 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      // One-time autoplay after a fresh launch: track 0 starts when the service is stopped, or
      // paused on a different playlist.
      if (pendingStart && currentPlaylist != null && audioService != null) {
        boolean startingPlaylist = currentPlaylist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !startingPlaylist)) {
          playTrack(0);
        }
        pendingStart = false;
      }
    }
  }

  private Playlist.ShuffleMode currentShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      // Precedence is the current playlist's mode, then the service's, then SEQUENTIAL when
      // neither exists.
      if (currentPlaylist != null) {
        shuffleMode = currentPlaylist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private void saveListIndex() {
    if (layoutManager != null) {
      // -1 means no row is fully visible, so 0 is stored instead.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences pm = getPreferences(Context.MODE_PRIVATE);
      if (pm != null) {
        SharedPreferences.Editor editor = pm.edit();
        if (editor != null) {
          editor.putInt(IDC_LIST_INDEX, listIndex);
          if (currentPlaylist != null) {
            editor.putString(IDC_PLAYER_STATE, currentPlaylist.state.name());
            editor.putInt(IDC_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before the activity goes on
          // pausing.
          editor.commit();
        }
      }
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // The mode is applied to the service and the playlist and stored as REPEAT_MODE in the shared
    // AudioActivity preferences; a toast appears only when a message is given.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (currentPlaylist != null) {
      currentPlaylist.repeatMode = repeatMode;
    }

    SharedPreferences prefs =
      getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    // The service's playlist object is updated directly too, then the mode is stored as
    // PLAYLIST_MODE.
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = shuffleMode;
    }
    Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }

    SharedPreferences prefs =
      getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // Empty messages are ignored; the shared Toast is created on first use.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void showRefreshProgress() {
    // Shows an indeterminate spinner in place of the refresh icon, or defers the request until the
    // menu is created.
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    } else {
      // the menu isn't ready yet; show the progress once it is
      startProgressWhenReady = true;
    }
  }

  void hideRefreshProgress() {
    // Restores the refresh icon and cancels any deferred spinner request.
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        // Play hands the service the current playlist first, so the index sent refers to this
        // list; with no playlist, index 0 is sent.
        if (audioService != null) {
          audioService.setPlaylist(currentPlaylist);
          audioService.playerType = 3;
          Intent playIntent =
            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int index =
            currentPlaylist != null ?
              currentPlaylist.getCurrentIndex() :
              0;
          playIntent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", index);
          playIntent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
          startService(playIntent);
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent =
            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      }
      else if (id == R.id.prev) {
        // Previous and next go through the service while it plays this playlist; otherwise only
        // the local selection moves and the list redraws.
        if (isPlayingCurrentPlaylist()) {
          Intent prevIntent =
            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        } else if (currentPlaylist != null) {
          currentPlaylist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent nextIntent =
            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else if (currentPlaylist != null) {
          currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE and shows the new state in a toast.
        if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode =
          currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the cycle starts
        // from OFF.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  private boolean isPlayingCurrentPlaylist() {
    // True only when the bound service holds a playlist that matches currentPlaylist.
    return audioService != null &&
      currentPlaylist != null &&
      currentPlaylist.matches(audioService.getPlaylist());
  }

  void refreshPlaybackUi() {
    // Refreshes only while the service plays this playlist; otherwise the controls keep their
    // state.
    if (audioService != null && isPlayingCurrentPlaylist()) {
      if (audioService.isActive()) {
        // The title is re-read only when the view reference was cleared, as after onStop or
        // playTrack.
        if (trackTitleView == null) {
          String trackTitle = audioService.getNowPlayingText();
          setTrackTitle(trackTitle);
        }
        int seconds = audioService.getPosition();
        // -1 means no known position and shows 0:00; for example 75 seconds is formatted by
        // TimeFormatter.
        if (seconds != -1) {
          setCurrentTime(TimeFormatter.format(seconds));
        } else {
          setCurrentTime("0:00");
        }
        // Old callbacks are removed first so at most one progress loop runs, which starts a second
        // later.
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setCurrentTime("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void setTrackTitle(String title) {
    // The text is stored before the view lookup, so it is kept for saving even when the view is
    // missing.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void updatePlayPauseButtons(boolean isServicePlaying) {
    // Exactly one of play and pause is visible, and pause only while the service plays this
    // playlist.
    boolean isPlaying = isServicePlaying && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Formats as title, then artist, album and year in parentheses, then the uri when shown, all
   * inside listening_to. Example: "Morning" with artist "A" and year "1999" gives
   * listening_to("Morning (A, 1999)").
   */
  private String buildNowPlayingText(AudioItem item) {
    String trackText = "";

    if (item != null) {
      trackText = item.title;
      if (trackText != null && trackText.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasArtist || hasAlbum || hasYear) {
          trackText += " (";
          if (hasArtist) {
            trackText += artist;
            if (hasAlbum) {
              trackText += ", " + album;
            }
            if (hasYear) {
              trackText += ", " + year;
            }
          } else if (hasAlbum) {
            trackText += album;
            if (hasYear) {
              trackText += ", " + year;
            }
          } else if (hasYear) {
            trackText += year;
          }
          trackText += ")";
        }
        if (item.showsUrl()) {
          if (trackText.length() > 0) {
            trackText += " ";
          }
          trackText += item.uri;
        }
      } else {
        // Without a title the uri is used alone; with neither, the result is empty rather than a
        // bare listening_to.
        String path = item.uri;
        if (path != null && path.length() > 0) {
          trackText = item.uri;
        } else {
          trackText = "";
        }
      }
    }
    trackText = trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    return trackText;
  }

  /**
   * Each tick flips the time label between visible and invisible to flash it while paused or
   * stopped.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    public void run() {
      if (currentTimeView != null) {
        if (timeVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeVisible = !timeVisible;
      }
    }
  });


  /**
   * Each pass reads the service position, shows it on the seek bar and time label, and reposts
   * itself a second later while playing; it uses whichever of the two views exists.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentSeconds = audioService.getPosition();
          if (currentSeconds != -1) {
            seekBar.setProgress(currentSeconds);
            setCurrentTime(TimeFormatter.format(currentSeconds));
          } else {
            seekBar.setProgress(currentSeconds);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int currentSeconds = audioService.getPosition();
          if (currentSeconds != -1) {
            setCurrentTime(TimeFormatter.format(currentSeconds));
          } else {
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  //Connect to the audio player service.
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // get service
      ServiceBinder binder = (ServiceBinder)service;
      // The binder supplies a reference to the service; setting serviceBound here lets onStop
      // unbind and stops playTrack from binding again.
      audioService = (AudioService)binder.serviceReference.get();
      serviceBound = true;

      refreshPlaybackUi();

      // update player state
      if (audioService != null && isPlayingCurrentPlaylist()) {
        // A paused service should not blink, so the blink is stopped.
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.stop();
          }
        }
      }

      if (currentPlaylist != null && audioService != null) {
        Playlist playlist = audioService.getPlaylist();
        // An empty service gets this playlist without autoplay; a matching one is adopted instead,
        // so the activity and the service share one instance and its index.
        if (playlist == null || playlist.size() == 0) {
          audioService.setPlaylist(currentPlaylist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if (currentPlaylist.matches(playlist)) {
          currentPlaylist = playlist;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(playlist);
          }
        }

        // The one-time autoplay from a fresh launch, when the service connects after the playlist
        // is ready.
        if (pendingStart) {
          if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.matches(playlist))) {
            playTrack(0);
          }
          pendingStart = false;
        }
      }
    }

    //disconnect
    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      // On connect the cache service loads this screen's cache file.
      audioCacheService = (AudioCacheService)binder.serviceReference.get();
      cacheBound = true;
      audioCacheService.load("Radio187120_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Clears the bound flag and the loader reference when the cache service drops.
      cacheBound = false;
      cacheLoader = null;
    }
  };

}
