/*
 * Runs a radio playlist screen that shows a playlist in a RecyclerView and controls playback by
 * sending intents to a bound AudioService. An expandable playlist is loaded, expanded and saved by
 * Radio187126_PlaylistManager; its results come back as broadcasts to PlaylistManagerReceiver,
 * which swaps in the new list and hands it to the service through applyLoadedPlaylist. A fixed
 * playlist is instead built straight from resource arrays in onCreate. AudioServiceReceiver turns
 * state, position and now-playing broadcasts into button, title and time updates, while
 * progressUpdater and blinkTimer animate the time text. Service binding and all receivers are set
 * up in onStart and torn down in onStop, so those two methods must stay paired.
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
 * Serves as the control buttons' click listener and as the adapter's row-click and context-menu
 * listener, so every user action on the list and the controls lands in this one object.
 */
public class Radio187126 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Holds -1 until onCreate fills it from AppInfo.getThemeColor. Both share paths pass it to
   * AppInfo.getAppName to build their fallback text.
   */
  int appId = -1;
  /**
   * True while dialog 2 should show track info. It is saved and restored across recreation, and
   * the dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  /**
   * Scroll offset of the description area in dialog 2. onSaveInstanceState captures it,
   * onPrepareDialog restores it with a posted scrollTo, and showing new info resets it to 0.
   */
  int trackInfoScrollY;
  private Playlist playlist;
  private CacheHelper cacheLoader;
  /**
   * Together with pendingPosition, remembers which sound type (1 ringtone, 2 notification, 3
   * alarm) and which list row were requested while a permission prompt or the system settings
   * screen is open. -1 means nothing is pending, and each outcome resets both fields to -1.
   */
  private int pendingType = -1;
  private int pendingPosition = -1;
  /**
   * Cancelled and cleared in onStop so a sync cannot outlive the visible screen.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * True only on a fresh launch with no saved state. Whichever of refreshList and
   * onServiceConnected first sees both a playlist and a service may auto-start track 0 and then
   * clears the flag, so the auto-start happens at most once.
   */
  private boolean needsInitialLoad;
  /**
   * Set when a configuration instance is being retained and cleared again in onPause.
   */
  private boolean retainingConfig;
  /**
   * serviceBindPending is set before bindService and serviceBound once the connection arrives.
   * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
   * still in flight is neither repeated nor leaked.
   */
  private boolean serviceBound = false;
  private boolean serviceBindPending = false;
  /**
   * Chooses the playlist source: true means Radio187126_PlaylistManager loads or expands it and a
   * refresh action is offered, false means the list is built directly from resource arrays.
   */
  private boolean playlistExpandable;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private int toolbarColor;
  /**
   * White at alpha 0xDF, used until applyColors derives a colour from the toolbar theme or a
   * palette swatch.
   */
  private int textColor = 0xDFFFFFFF;
  private MenuItem refreshItem;
  /**
   * Records a request to show the refresh spinner made before the menu item existed.
   * onCreateOptionsMenu replays it once refreshItem is set, and it is saved across recreation.
   */
  private boolean showProgress;
  private boolean needRefreshAction;
  /**
   * The item whose info is being fetched. It is non-null from the moment dialog 3 is requested
   * until the fetch ends or is cancelled, and it is saved as a parcelable.
   */
  AudioItem pendingTrack;
  /**
   * Text shown in dialog 2. The fields are filled by showTrackInfo or by the metadata callback,
   * and saved and restored with the instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoDescription;
  String trackInfoYear;
  String trackInfoShoutcast;
  /**
   * The running info fetch. It is cancelled when the progress dialog is cancelled or the activity
   * is destroyed.
   */
  TrackInfoTask infoTask;
  /**
   * Uri of the last live stream whose status page gave no usable info. isNewTrack compares against
   * it so the same stream is not fetched again. It is volatile because fetch callbacks may write
   * it off the main thread.
   */
  volatile String lastBadHtml;
  private View trackInfoView;
  private static boolean firstRun = true;
  /**
   * Static, so one checker is shared by every instance of this screen; isParentReachable delegates
   * to it.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Last text passed to setTitleText. It is kept even when the title view is missing, so it can be
   * saved and put back after recreation.
   */
  private String statusText;
  private boolean blinkOn = false;
  /**
   * Each tick flips the time text between visible and invisible, making it blink while playback is
   * paused. The timer is started on Paused and stopped on Playing, Preparing, Stopped and in
   * onStop; each stop path also forces the text visible so it is never left hidden.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        if (blinkOn) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });
  private final Handler handler = new Handler();
  /**
   * Reads the service position once, writes it to the seek bar when one exists and to the time
   * text, and posts itself again one second later only while the service is playing, so the loop
   * ends by itself after a pause or stop. A position of -1 means no position and shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          hasTimeDisplay();
          int pos = audioService.getPosition();
          if (pos != -1) {
            setTimeText(TimeFormatter.format(pos));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  /**
   * Refreshed from PodcastPreferences.getPlayMode on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private int accentColor = 0xDFFFFFFF;
  private Toast toast = null;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * Display rotation recorded at creation; -1 when no display was available.
   */
  private int displayRotation = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      default:
        dialog = super.onCreateDialog(id);
        break;
      case 2:
        // Track info dialog
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent and kept in a field, because onPrepareDialog and
        // onSaveInstanceState look views up inside it later.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
        // Progress dialog
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running fetch and forgets the pending track,
        // so a late callback has no pending state to act on.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingTrack = null;
              // removeDialog discards the managed dialog instead of only hiding it, so it is not
              // restored as a leftover spinner after recreation.
              removeDialog(3);
            }
          }
        });
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            // An empty or null title shows a placeholder, while each other section hides its
            // heading, divider and text together when its value is empty, so missing data leaves
            // no blank block.
            if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
              textView.setText(getString(R.string.track_has_no_title));
            } else {
              textView.setText(trackInfoTitle);
            }
          }
          View view1 = trackInfoView.findViewById(R.id.artist_heading);
          View view2 = trackInfoView.findViewById(R.id.artist_line);
          TextView textView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (view1 != null) {
              view1.setVisibility(View.VISIBLE);
            }
            if (view2 != null) {
              view2.setVisibility(View.VISIBLE);
            }
            if (textView2 != null) {
              textView2.setText(trackInfoArtist);
              textView2.setVisibility(View.VISIBLE);
            }
          } else {
            if (view1 != null) {
              view1.setVisibility(View.GONE);
            }
            if (view2 != null) {
              view2.setVisibility(View.GONE);
            }
            if (textView2 != null) {
              textView2.setVisibility(View.GONE);
            }
          }
          View view3 = trackInfoView.findViewById(R.id.album_heading);
          View view4 = trackInfoView.findViewById(R.id.album_line);
          TextView textView3 = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (view3 != null) {
              view3.setVisibility(View.VISIBLE);
            }
            if (view4 != null) {
              view4.setVisibility(View.VISIBLE);
            }
            if (textView3 != null) {
              textView3.setText(trackInfoAlbum);
              textView3.setVisibility(View.VISIBLE);
            }
          } else {
            if (view3 != null) {
              view3.setVisibility(View.GONE);
            }
            if (view4 != null) {
              view4.setVisibility(View.GONE);
            }
            if (textView3 != null) {
              textView3.setVisibility(View.GONE);
            }
          }
          View view5 = trackInfoView.findViewById(R.id.year_heading);
          View view6 = trackInfoView.findViewById(R.id.year_line);
          TextView textView4 = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (view5 != null) {
              view5.setVisibility(View.VISIBLE);
            }
            if (view6 != null) {
              view6.setVisibility(View.VISIBLE);
            }
            if (textView4 != null) {
              textView4.setText(trackInfoYear);
              textView4.setVisibility(View.VISIBLE);
            }
          } else {
            if (view5 != null) {
              view5.setVisibility(View.GONE);
            }
            if (view6 != null) {
              view6.setVisibility(View.GONE);
            }
            if (textView4 != null) {
              textView4.setVisibility(View.GONE);
            }
          }
          View ShoutcastItem = trackInfoView.findViewById(R.id.shoutcast_heading);
          View view7 = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView ScoreView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          // The listener and bitrate summary built by showTrackInfo; the non-live metadata path
          // sets it to "", which hides this section.
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (ShoutcastItem != null) {
              ShoutcastItem.setVisibility(View.VISIBLE);
            }
            if (view7 != null) {
              view7.setVisibility(View.VISIBLE);
            }
            if (ScoreView != null) {
              ScoreView.setText(trackInfoShoutcast);
              ScoreView.setVisibility(View.VISIBLE);
            }
          } else {
            if (ShoutcastItem != null) {
              ShoutcastItem.setVisibility(View.GONE);
            }
            if (view7 != null) {
              view7.setVisibility(View.GONE);
            }
            if (ScoreView != null) {
              ScoreView.setVisibility(View.GONE);
            }
          }
          View view8 = trackInfoView.findViewById(R.id.description_heading);
          View view9 = trackInfoView.findViewById(R.id.description_line);
          TextView textView6 = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (view8 != null) {
              view8.setVisibility(View.VISIBLE);
            }
            if (view9 != null) {
              view9.setVisibility(View.VISIBLE);
            }
            if (textView6 != null) {
              textView6.setText(trackInfoDescription);
              textView6.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after the dialog lays out the new text; scrolling
                // before layout would find no content height to move into.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (view8 != null) {
              view8.setVisibility(View.GONE);
            }
            if (view9 != null) {
              view9.setVisibility(View.GONE);
            }
            if (textView6 != null) {
              textView6.setVisibility(View.GONE);
            }
          }
        }
        break;
      case 3: {
        // Captured in a final local because the callbacks below run later, after pendingTrack may
        // have been cleared or replaced.
        final AudioItem item = pendingTrack;
        if (item != null) {
          // Live streams are queried through RemoteTrackInfoTask with a status-page callback. A
          // uri equal to lastBadHtml skips the network call and shows only what the playlist item
          // already holds.
          if (item.trackType.isLiveStream()) {
            if (isNewTrack(item.uri)) {
              pendingTrack = item;
              TrackInfoTaskCallback shoutcastCallback =
                  new TrackInfoTaskCallback() {
                @Override
                public void onTrackInfo(ShoutcastInfo info) {
                  // A null result or the shared empty instance, compared by identity, marks this
                  // uri as bad so the next request skips the fetch; either way the dialog is
                  // shown.
                  if (info == null || info == ShoutcastInfo.empty()) {
                    lastBadHtml = item.uri;
                  }
                  showTrackInfo(item, info);
                }
              };
              RemoteTrackInfoTask shoutcastTask = new RemoteTrackInfoTask(shoutcastCallback);
              infoTask = shoutcastTask;
              shoutcastTask.execute(new String[]{item.uri});
            } else {
              // This stream's status page was unusable before, show what is known
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          } else {
            pendingTrack = item;
            TrackInfoListener callback =
                new TrackInfoListener() {
              @Override
              public void onTrackInfo(TrackInfo result) {
                // A null tag result falls back to showTrackInfo, which shows the item's title and
                // description with the other sections hidden.
                if (result == null) {
                  showTrackInfo(item, null);
                  return;
                }
                // Clears the fetch state and drops the progress dialog before copying the tags, so
                // dialog 3 and dialog 2 are never shown together.
                infoTask = null;
                pendingTrack = null;
                removeDialog(3);
                trackInfoTitle = result.title;
                trackInfoArtist = result.artist;
                trackInfoAlbum = result.album;
                trackInfoYear = result.year;
                // Files carry no stream status, so the status section is emptied and hidden.
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
              }
            };
            // Assets are opened relative to the playlist's folder when one is set; for example
            // folder "music" and uri "a.mp3" open "music/a.mp3".
            if (item.isAsset()) {
              AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
              infoTask = assetTask;
              try {
                String path = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  path = folder + "/" + path;
                }
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              } catch (IOException e) {
                e.printStackTrace();
                infoTask = null;
                pendingTrack = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(item, null);
                    }
                  });
                }
              }
            } else {
              RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
              infoTask = remoteTask;
              remoteTask.execute(new String[]{item.uri});
            }
          }
        } else {
          // With no pending item there is nothing to fetch; the removal is posted so it runs after
          // the current show completes.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Radio187126_activity_title);

    // Set the view stub to show the controls
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout, which the
      // button lookups below rely on.
      stub.setInflatedId(-1);
      if(stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Each button is looked up once and wired to this activity; the null checks let a layout
    // without a button still work.
    if (playButton == null) {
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
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appId == -1) {
      appId = AppInfo.getThemeColor(this);
    }

    boolean gettingTrackInfo;

    // gettingTrackInfo records whether a fetch was in progress when the state was saved; it and
    // showingTrackInfo decide the cache age used below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      gettingTrackInfo = pendingTrack != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTitleText(statusText);
      }
      showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      gettingTrackInfo = false;
    }
    // Only a fresh launch may auto-start playback; a recreated screen leaves playback as it was.
    needsInitialLoad = savedInstanceState == null;
    // When the manager is idle, an expandable playlist is requested from it and a fixed one is
    // built here. When it is already busy, the result will arrive through PlaylistManagerReceiver
    // instead.
    if (!Radio187126_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio187126_track_types,
          R.array.Radio187126_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        boolean useStaleList = !showingTrackInfo && !gettingTrackInfo;
        // One day is 1000*60*60*24 = 86,400,000 ms. That age is passed normally, but 0 is passed
        // when the track info dialog was showing or being fetched.
        long maxAge = useStaleList ? 1000 * 60 * 60 * 24 : 0;
        loadPlaylist(maxAge);
      } else {
        // The fixed playlist is built from four parallel resource arrays, with the current shuffle
        // mode and repeat off; refreshList then attaches it to the adapter.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio187126/radio_playlist_656641_647204_187126";
        builder = builder.fromResources(this, R.array.Radio187126_track_files,
            R.array.Radio187126_track_titles,
            R.array.Radio187126_track_descriptions,
            R.array.Radio187126_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    } else {
      // On a fresh launch the expandable flag is recomputed because no saved value exists, and the
      // spinner is shown if the manager is still expanding.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio187126_track_types,
            R.array.Radio187126_track_files);
      }
      boolean playlistExpanding = Radio187126_PlaylistManager.isExpanding(this);
      if (playlistExpanding) {
        showRefreshProgress();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.showBanner(this, adLayout);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 means no palette swatch yet, so the colours come from the toolbar theme until
    // onToolbarSwatchReady supplies one.
    applyColors(-1);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (showShareAction) {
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
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (showProgress) {
        showRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.refresh:
        // The scroll position is saved first so the list can return to it after the expanded
        // playlist replaces the current one.
        savePosition();
        expandPlaylist();
        handled = true;
        break;

      case R.id.share:
        // The share text comes from the service's now-playing text when it has a track, skipping
        // the no-track placeholder and appending the item's uri when the item shows its url.
        // Otherwise it comes from the playlist's current item, and the app name is the last
        // fallback.
        String linkText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String trackName = audioService.getNowPlayingText();
          if (trackName != null && trackName.length() > 0) {
            if (!trackName.equals(getString(R.string.no_track))) {
              linkText = getString(R.string.listening_to, trackName);
            }
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null && item1.showsUrl()) {
            if (linkText.length() > 0) {
              linkText = linkText + " ";
            }
            linkText = linkText + item1.uri;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            linkText = buildTrackText(playlist.getCurrentItem());
          }
        }
        if (linkText.length() == 0) {
          String appName = AppInfo.getAppName(this, appId);
          linkText = getString(R.string.listening_to, appName);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, linkText);
        startActivity(shareIntent);
        handled = true;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          // Sends the service its own stop action through an explicit intent instead of calling it
          // directly.
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      case R.id.goto_current_track:
        // Always answers with a "no current track" toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
        handled = true;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public final void onItemClick(int position) {
    if (position >= 0) {
      playTrack(position);
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isNotGsmPhone()) {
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
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled;
    int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
        case 1:
          if (ringtoneEnabled) {
            // Changing system sounds needs the write-settings grant. Without it the user is sent
            // to the system settings screen, and onActivityResult resumes the request when they
            // return.
            if (canWriteSettings()) {
              setAudioForType(1, position);
            } else {
              requestWriteSettings(1, position);
            }
          }
          break;

        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setAudioForType(2, position);
            } else {
              requestWriteSettings(2, position);
            }
          }
          break;

        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setAudioForType(3, position);
            } else {
              requestWriteSettings(3, position);
            }
          }
          break;

        case 4:
          if (shareEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem item1 = playlist.getItem(position);
              if (item1 != null) {
                String linkText = buildTrackText(item1);
                if (linkText.length() == 0) {
                  String appName = AppInfo.getAppName(this, appId);
                  linkText = getString(R.string.listening_to, appName);
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, linkText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;

        // Storing the item and showing dialog 3 is enough: the dialog's prepare step starts the
        // fetch.
        case 6:
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(position);
            if (item2 != null) {
              item2.trackType.isLiveStream();
              pendingTrack = item2;
              showDialog(3);
            }
          }
          break;

        case 11:
          // Groups 11 and 12 queue a download of a downloadable non-live track, with autoplay on
          // and off respectively. They call the bound cache service directly, or start
          // AudioCacheService with a DOWNLOAD intent when no cache service is bound.
          if (playlist != null) {
            AudioItem item4 = playlist.getItem(position);
            if (item4 != null && item4.isDownloadable() && !item4.trackType.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(item4.uri, false, true);
                break;
              }
              Intent cacheIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item4.uri);
              cacheIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
              startService(cacheIntent);
            }
          }
          break;

        case 12:
          if (playlist != null) {
            AudioItem item5 = playlist.getItem(position);
            if (item5 != null && item5.isDownloadable() && !item5.trackType.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(item5.uri, false, false);
                break;
              }
              Intent cacheIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item5.uri);
              cacheIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
          break;

        case 13:
          if (playlist != null && cacheService != null) {
            AudioItem item6 = playlist.getItem(position);
            if (item6 != null) {
              cacheService.cancel(item6.uri);
            }
          }
          break;

        case 14:
          playTrack(position);
          break;

        case 15:
          playTrack(position);
          break;

        case 16:
          // Pause playback if this is the current track
          if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (playlist.matches(currentPlaylist) && playlist.isCurrentIndex(position)) {
              audioService.playerType = 3;
              audioService.setCachingEnabled(false);
              Intent serviceIntent =
                  new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(serviceIntent);
            }
          }
          break;

        case 17:
          if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (playlist.matches(currentPlaylist) && playlist.isCurrentIndex(position)) {
              audioService.playerType = 3;
              audioService.setCachingEnabled(false);
              Intent serviceIntent =
                  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(serviceIntent);
            }
          }
          break;

        case 18:
          // Resets the row's cached progress to 0. When the row is the one playing, the player is
          // also released. The list is redrawn only if something changed.
          if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean cacheChanged;
            if (playlist.matches(currentPlaylist) && playlist.isCurrentIndex(position)) {
              audioService.playerType = 3;
              audioService.setCachingEnabled(false);
              audioService.releasePlayer();
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(position), 0);
              }
              cacheChanged = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(position), 0);
              cacheChanged = true;
            } else {
              cacheChanged = false;
            }
            if (cacheChanged) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        case 19:
          // Deletes the row's cached file through the bound cache service, or through a DELETE
          // intent to AudioCacheService when none is bound.
          if (playlist != null) {
            AudioItem item7 = playlist.getItem(position);
            if (item7 != null) {
              if (cacheService != null) {
                cacheService.delete(item7.uri);
                break;
              }
              Intent cacheIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item7.uri);
              startService(cacheIntent);
            }
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }
      handled = true;
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent serviceIntent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int position = playlist != null ? playlist.getCurrentIndex() : 0;
            serviceIntent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", position);
            serviceIntent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
            startService(serviceIntent);
          }
          break;

        case R.id.pause:
          if (audioService != null) {
            Intent serviceIntent =
                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
          break;

        case R.id.stop:
          if (audioService != null) {
            Intent serviceIntent =
                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
          break;

        case R.id.prev:
          if (isPlaybackActive()) {
            Intent serviceIntent =
                new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;

        case R.id.next:
          if (isPlaybackActive()) {
            Intent serviceIntent =
                new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          } else if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;

        // Toggles between sequential and shuffle order, and the new mode is persisted by
        // setShuffleMode.
        case R.id.indicator_shuffle:
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;

        case R.id.indicator_repeat:
          // A missing playlist or repeat mode counts as OFF. Each tap moves one step through the
          // cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
          Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
              ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (mode) {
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
          break;
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingPosition != -1) {
          setAudioForType(pendingType, pendingPosition);
        }
      } else {
        pendingType = -1;
        pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingType = -1;
    pendingPosition = -1;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    // The key must match the one read in onCreate exactly, or lastBadHtml is lost across
    // recreation.
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
      if (trackInfoScroll != null) {
        trackInfoScrollY = trackInfoScroll.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", showProgress);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayMode(this);
    if (!serviceBound && !serviceBindPending) {
      serviceBindPending = true;
      Intent startIntent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null,
          this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
      bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev647204.app656641.Radio187126.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev647204.app656641.Radio187126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev647204.app656641.Radio187126.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev647204.app656641.Radio187126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev647204.app656641.Radio187126.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    // Brings the buttons, title and time up to date with whatever the service is already doing.
    updatePlaybackUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio187126_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    savePosition();
    retainingConfig = false;
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
    if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
    if (blinkTimer != null) blinkTimer.stop();
    if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
    if (playlistExpandable && !Radio187126_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || serviceBindPending) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBindPending = false;
    }
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    // Clears the spinner so a later menu rebuild does not show stale progress.
    hideRefreshProgress();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancelling the fetch stops a late callback from showing a dialog on a destroyed activity.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingTrack = null;
    audioService = null;
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor,
                                      int accentColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(accentColor);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    Resources res = getResources();
    String[] parentClassNames = res.getStringArray(R.array.activity_000_classes);
    return parentClassNames;
  }

  /**
   * Clears the fetch state at once on the caller's thread and posts the dialog update to the
   * handler, because fetch callbacks may arrive off the main thread. A non-empty song title is
   * added to the item title after a blank line. The stream summary lists online or offline (status
   * non-zero means online), current and unique listeners, peak, maximum and bitrate, one per line.
   * Artist, album and year are blanked, so those sections hide.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    infoTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          String newline = System.getProperty("line.separator");
          if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + newline + newline +
                  info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) :
                  getString(R.string.metadata_status_offline)) + newline +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                getString(R.string.metadata_bitrate, info.bitrate);
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewTrack(item.uri);
        }
      });
    }
  }

  /**
   * False for a null uri or for one equal to lastBadHtml; any other uri counts as new.
   */
  private boolean isNewTrack(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * The pause button replaces the play button only when the caller reports playing and the service
   * is playing this playlist; otherwise play is shown and pause hidden. The stop button is left as
   * it is.
   */
  private void updateButtons(boolean playing) {
    boolean stopped;
    if (playing && isPlaybackActive()) {
      stopped = false;
    } else {
      stopped = true;
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (stopped) {
        playButton.setVisibility(View.VISIBLE);
      } else {
        playButton.setVisibility(View.GONE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (stopped) {
        pauseButton.setVisibility(View.GONE);
      } else {
        pauseButton.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Records the pending request first. Without the storage grant it either explains the need in a
   * dialog or asks directly, using the sound type as request code. With the grant it maps type 1,
   * 2 or 3 to RingtoneManager's ringtone, notification or alarm type, starts the change, and
   * clears the pending request.
   */
  private void setAudioForType(int type, int position) {
    pendingType = type;
    pendingPosition = position;

    // Check if the WRITE_EXTERNAL_STORAGE permission has been granted
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);

        DialogInterface.OnClickListener with = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingType was set on entry, so the request code equals the requested sound
                // type here as well.
                ActivityCompat.requestPermissions(Radio187126.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingType);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingPosition = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener without = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingPosition = -1;
          }
        };
        showPermissionDialog(message, with, without);
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
    } else {
      // Permission has already been granted.
      switch (type) {
        case 1:
          startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingType = -1;
      pendingPosition = -1;
    }
  }

  /**
   * Offers to open the system write-settings page for this package. OK starts it with request code
   * 50; any other button or a cancel drops the pending request.
   */
  private void requestWriteSettings(int type, int position) {
    pendingType = type;
    pendingPosition = position;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener with = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
          startActivityForResult(intent, 50);
        } else {
          pendingType = -1;
          pendingPosition = -1;
        }
      }
    };
    DialogInterface.OnCancelListener without = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingType = -1;
        pendingPosition = -1;
      }
    };
    showPermissionDialog(message, with, without);
  }

  /**
   * Needs mounted external storage, a valid playlist row and a non-live track. A ringtone is
   * refused on a device with no phone radio. Otherwise SetRingtoneService receives the item, the
   * playlist folder and the sound type.
   */
  private void startSetRingtone(final int position, final int type) {
    String state = Environment.getExternalStorageState();
    boolean externalAvailable = Environment.MEDIA_MOUNTED.equals(state);
    if (externalAvailable) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.trackType.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, typeLabel(type)),
                Toast.LENGTH_LONG).show();
          } else if (!isNotGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            Intent intent;
            intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, typeLabel(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only RingtoneManager's ringtone, notification and alarm types have labels; any other value
   * throws IllegalArgumentException, and callers here pass only those three.
   */
  private String typeLabel(final int type) {
    String typeLabel;
    switch (type) {
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
      case RingtoneManager.TYPE_RINGTONE:
        typeLabel = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeLabel = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeLabel = getString(R.string.alarm_sound);
        break;
    }
    return typeLabel;
  }

  // True unless the device reports that it has no phone radio
  private boolean isNotGsmPhone() {
    TelephonyManager tm =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * The view is looked up lazily; when the layout has no time view the text is silently dropped.
   */
  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * statusText is updated even when the view is missing, so the text can still be saved and shown
   * later.
   */
  private void setTitleText(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * True when the service's playlist matches this screen's, whether or not it is currently
   * playing; it tells whose playlist the service holds.
   */
  private boolean isPlaybackActive() {
    boolean active = false;
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (playlist.matches(servicePlaylist)) {
        active = true;
      }
    }
    return active;
  }

  /**
   * With -1 the text colour becomes the control colour of the toolbar theme; otherwise the given
   * colour is used. The accent is a tint of the toolbar colour against that text colour. SRC_IN
   * paints the play, pause and stop icons in the text colour while keeping their shapes.
   */
  private void applyColors(int swatchColor) {
    if (swatchColor == -1) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        textColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, toolbarTheme));
      }
    } else {
      textColor = swatchColor;
    }
    accentColor = textColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      accentColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, toolbarTheme), textColor);
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(textColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(textColor);
    }
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Asks the manager to load "Radio187126_playlist.json" if it is no older than maxCacheAge. The
   * answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
   * instead.
   */
  private void loadPlaylist(long maxCacheAge) {
    Intent extractIntent = new Intent("com.mivorio.dev647204.app656641.Radio187126.PlaylistManager.action.LOAD",
        null,
        this,
        Radio187126_PlaylistManager.class);
    extractIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
        "Radio187126_playlist.json");
    extractIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxCacheAge);
    startService(extractIntent);
  }

  /**
   * Builds an empty playlist with the same settings onCreate uses and publishes it through the
   * manager's static slot before starting the service, which then expands it from the four
   * resource arrays and saves it afterwards. The spinner stays until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    Intent startIntent = new Intent("com.mivorio.dev647204.app656641.Radio187126.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Radio187126_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Radio187126/radio_playlist_656641_647204_187126";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Playlist builtPlaylist = builder.build();
    Radio187126_PlaylistManager.setCurrentPlaylist(builtPlaylist);
    startIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio187126_track_files);
    startIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio187126_track_titles);
    startIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio187126_track_descriptions);
    startIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio187126_track_types);
    startIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
        "Radio187126_playlist.json");
    startIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(startIntent);
    showRefreshProgress();
  }

  /**
   * Applies the mode to the service and the local playlist and stores its name under REPEAT_MODE;
   * commit writes synchronously. Menu paths pass null text, so no toast is shown for them.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * One Toast is created and reused, so rapid taps replace the message instead of queueing several
   * toasts.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * The local and service playlists may be separate objects, so both get the mode; its name is
   * stored under PLAYLIST_MODE.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL when
   * neither exists.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Creates the adapter the first time and later only swaps its playlist. It restores the scroll
   * row saved by savePosition (0 if none) and performs the one-time auto-start.
   */
  void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this,
            this, this, playlist, R.layout.audio_list_row_radio187126));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      if (needsInitialLoad && playlist != null && audioService != null) {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        // Reads as stopped, or paused on a different playlist. For example, a service paused on
        // this same playlist is left alone, while a stopped one starts track 0.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
        needsInitialLoad = false;
      }
    }
  }

  // Hands a freshly loaded playlist to the audio service, keeping the service's current track
  private void applyLoadedPlaylist(Playlist loadedList) {
    if (audioService != null && loadedList != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.matches(loadedList)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = loadedList.indexOf(currentItem);
              if (index == -1) {
                index = loadedList.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (loadedList.isValidIndex(index)) {
            loadedList.setCurrentIndex(index);
          }
        }
        // Copies the service's playback state so the new list reports the same state as the one it
        // replaces.
        loadedList.state = audioService.getPlaybackState();
      }
      audioService.setPlaylist(loadedList);
      audioService.playerType = 3;
    }
  }

  /**
   * Moves the local cursor and plays the row only when the adapter has an item there and the
   * service is known. Clearing trackTitleView makes updatePlaybackUi reread the title. When not
   * bound yet it binds again, and the UI updates when the connection arrives.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ?
        (AudioItem) adapter.getItem(position) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setCachingEnabled(false);
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      serviceIntent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", position);
      startService(serviceIntent);
      trackTitleView = null;
      if (!serviceBound) {
        serviceBindPending = true;
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Builds "Title (Artist, Album, Year)", leaving out empty parts, with the link after a space
   * when the item has one. For example, "Song (Artist, 1999)". A track without a title uses its
   * uri. A non-empty result is wrapped in the "listening to" text.
   */
  private String buildTrackText(AudioItem track) {
    String trackText = "";
    if (track != null) {
      String trackName = track.title;
      if (trackName != null && trackName.length() > 0) {
        String artistName = track.artist;
        String albumName = track.album;
        String albumYear = track.year;
        boolean haveArtist = artistName != null && artistName.length() > 0;
        boolean haveAlbum = albumName != null && albumName.length() > 0;
        boolean haveYear = albumYear != null && albumYear.length() > 0;
        if (haveArtist || haveAlbum || haveYear) {
          trackText += trackName + " (";
          if (haveArtist) {
            trackText += artistName;
            if (haveAlbum) {
              trackText += ", " + albumName;
            }
            if (haveYear) {
              trackText += ", " + albumYear;
            }
          } else if (haveAlbum) {
            trackText += albumName;
            if (haveYear) {
              trackText += ", " + albumYear;
            }
          } else if (haveYear) {
            trackText += albumYear;
          }
          trackText += ")";
        } else {
          trackText = trackName;
        }
        if (track.showsUrl()) {
          if (trackText.length() > 0) {
            trackText += " ";
          }
          trackText += track.uri;
        }
      } else {
        String trackUri = track.uri;
        if (trackUri != null && trackUri.length() > 0) {
          trackText = track.uri;
        }
      }
    }
    // An empty result stays empty, which lets both share paths fall back to the app name.
    String listening = trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    return listening;
  }

  /**
   * Stores the first fully visible row, using 0 when none is fully visible (-1), as listIndex for
   * refreshList, together with the playlist state name and current track.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Publishes the current playlist through the manager's static slot and then asks the manager to
   * write it to the JSON file.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.mivorio.dev647204.app656641.Radio187126.PlaylistManager.action.SAVE",
        null,
        this,
        Radio187126_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
        "Radio187126_playlist.json");
    Radio187126_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Swaps the refresh item for a spinner when the menu exists; otherwise sets showProgress so
   * onCreateOptionsMenu can show it later.
   */
  private void showRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      showProgress = false;
    } else {
      showProgress = true;
    }
  }

  void hideRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    showProgress = false;
  }

  /**
   * Before Android 6.0 (API 23) writing system settings needed no runtime grant, so true is
   * returned there.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * The same listener serves OK and Cancel and tells them apart by the button id, while back or an
   * outside tap goes to cancelListener.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener positiveListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, positiveListener)
        .setNegativeButton(android.R.string.cancel, positiveListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Acts only when the service is playing this playlist. The title is set only when trackTitleView
   * has been cleared, and the progress loop is removed before it is posted again so two loops
   * never run at once.
   */
  void updatePlaybackUi() {
    if (audioService != null && isPlaybackActive()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTitleText(audioService.getNowPlayingText());
        }
        int pos = audioService.getPosition();
        if (pos != -1) {
          setTimeText(TimeFormatter.format(pos));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      updateButtons(audioService.isPlaying());
    }
  }

  /**
   * True only with a bound cache service, a non-empty uri and a file present at the service's path
   * for it.
   */
  private boolean isCachedFilePresent(String uri) {
    return cacheService != null && uri != null && uri.length() > 0
        && new File(cacheService.getPath(uri)).exists();
  }

  /**
   * Fixed switches for this screen: no seek bar, a time display, now-playing text, no audio cache,
   * and repeat off by default.
   */
  private static boolean hasSeekBar() {
    return false;
  }

  private static boolean hasTimeDisplay() {
    return true;
  }

  private static boolean showsNowPlayingText() {
    return true;
  }

  private static boolean usesAudioCache() {
    return false;
  }

  private static Playlist.RepeatMode getDefaultRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Reconciles cache entries with the playlist in the background and returns whether anything
   * changed. Entries marked cached lose that mark when caching is off or their file is gone. With
   * a service, queued items are downloaded when auto-download is on, stale PLAYING or STREAMING
   * marks become STOPPED, and the playing item is marked STREAMING, PLAYING or PAUSED. The
   * activity field must be set before the task runs.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio187126 activity;

    @Override
    protected final Object doInBackground(Object[] args) {
      boolean changed;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean cachingEnabled = CachePreferences.isCachingEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isPlaylistActive = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service holds another playlist, AudioItem.empty() stands in for the playing
          // item in the matches checks below.
          AudioItem playingItem = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // Checks isCancelled on each row so a cancel from onStop ends the loop early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String path = item.uri;
              boolean isPlayingItem = item.matches(playingItem);
              if (activity.cacheService.contains(path)) {
                CacheItem cacheItem = activity.cacheService.getItem(path);
                // Drop cache entries whose file is gone or whose caching is off
                if (cacheItem.cached && !(cachingEnabled && activity.isCachedFilePresent(path))) {
                  activity.cacheService.setDownloaded(path, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                    activity.cacheService.download(item.uri, false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isPlaylistActive || !isPlayingItem)) {
                  activity.cacheService.setState(path, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (isPlaylistActive && isPlayingItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setState(path, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    activity.cacheService.setState(path, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setState(path, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String path = item.uri;
              if (activity.cacheService.contains(path) && activity.cacheService.getItem(path).cached
                  && !(cachingEnabled && activity.isCachedFilePresent(path))) {
                activity.cacheService.setDownloaded(path, false);
                changed = true;
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService service = activity.cacheService;
        }
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // The cancel check keeps a task cancelled in onStop from touching the list after the screen
      // has stopped.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      usesAudioCache();
    }
  }

  /**
   * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's playlist,
   * apply the default repeat mode and the current shuffle mode, hand it to the service and redraw.
   * LOADED also saves it and starts the blink when paused, and EXPANDED hides the spinner.
   * NOT_LOADED starts an expand, and an ERROR carrying ERROR_EXPANDING hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev647204.app656641.Radio187126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced: true when the service has no playlist or holds
        // the one being replaced, in which case it is switched to the new list.
        boolean audioPlaying = audioService != null && (
            audioService.getPlaylist() == null ||
                audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        // Read while the old playlist is still in place, so the new list inherits its shuffle
        // mode.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist extractedList = Radio187126_PlaylistManager.getCurrentPlaylist();
        if (extractedList != null) {
          playlist = extractedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyLoadedPlaylist(playlist);
          refreshList();
          // Saving right away keeps the stored file in step with the list just adopted.
          savePlaylist();
          if (audioPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          hasSeekBar();
          hasTimeDisplay();
          updatePlaybackUi();
          boolean paused = audioService != null && isPlaybackActive() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused;
          if (paused && blinkTimer != null) {
            blinkTimer.start();
          }
          usesAudioCache();
        }
      } else if ("com.mivorio.dev647204.app656641.Radio187126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
      } else if ("com.mivorio.dev647204.app656641.Radio187126.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean audioPlaying = audioService != null && (
            audioService.getPlaylist() == null ||
                audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist extractedList = Radio187126_PlaylistManager.getCurrentPlaylist();
        if (extractedList != null) {
          playlist = extractedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyLoadedPlaylist(playlist);
          refreshList();
          if (audioPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          usesAudioCache();
        }
        hideRefreshProgress();
      } else if (!"com.mivorio.dev647204.app656641.Radio187126.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)
          && "com.mivorio.dev647204.app656641.Radio187126.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Ignores every broadcast unless the service is playing this playlist. State changes update
   * buttons, blink, title and time and then redraw the list; position changes update the time
   * text; now-playing changes update the title; errors show their message.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      final boolean playbackActive = isPlaybackActive();
      if (playbackActive) {
        if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
          String stateString = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
          intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
          // Unknown state names are dropped before valueOf, which would otherwise throw.
          if (!AudioService.PlaybackState.isName(stateString)) return;
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
          switch (state) {
            case Paused:
              updateButtons(false);
              boolean blinking = blinkTimer != null;
              if (blinking) {
                blinkTimer.start();
              }
              break;

            case Playing:
              hasSeekBar();
              hasTimeDisplay();
              updatePlaybackUi();
              updateButtons(true);
              if (blinkTimer != null && timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              break;

            case Preparing:
              if (audioService != null) {
                setTitleText(audioService.getNowPlayingText());
              }
              updateButtons(true);
              if (blinkTimer != null && timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              break;

            case Stopped:
              // On stop the seek bar and time reset and, unless the title already shows the
              // no-track placeholder, the title is blanked.
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              updateButtons(false);
              boolean animating = blinkTimer != null && timeCurrentView != null;
              if (animating) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              if (statusText != null) {
                if (!statusText.equals(getString(R.string.no_track))) {
                  setTitleText("");
                }
              }
              break;

            default:
              break;
          }
          // Redrawing after each state change keeps the list's marking of the current row in step
          // with playback.
          RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
          if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int pos = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
            seekBar.setProgress(pos);
            setTimeText(TimeFormatter.format(pos));
          } else {
            hasTimeDisplay();
            int pos = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(pos));
          }
        } else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          showsNowPlayingText();
          String newStatus = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
          // An empty text becomes the no-track placeholder. A non-empty text that arrives while
          // stopped is blanked unless the title shows the placeholder; for example, a title
          // arriving after stop leaves the line empty.
          if (newStatus == null || newStatus.length() == 0) {
            newStatus = getString(R.string.no_track);
          } else if (audioService != null) {
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Stopped) {
              if (statusText != null) {
                if (!statusText.equals(getString(R.string.no_track))) {
                  newStatus = "";
                }
              }
            }
          }
          setTitleText(newStatus);
        } else if (!"com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)
            && "com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTitleText(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Binding the service refreshes the UI and starts the blink if it is paused. A non-empty service
   * playlist that matches this one is adopted, so both share one object; an empty or missing one
   * receives this screen's list. Then the one-time auto-start is tried.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;
      hasTimeDisplay();
      updatePlaybackUi();
      boolean paused = audioService != null && isPlaybackActive() &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Paused;
      if (paused && blinkTimer != null) {
        blinkTimer.start();
      }
      if (playlist != null && audioService != null) {
        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null && audioPlaylist.size() != 0) {
          boolean samePlaylist = playlist.matches(audioPlaylist);
          if (samePlaylist) {
            playlist = audioPlaylist;
            audioService.playerType = 3;
            audioService.setCachingEnabled(usesAudioCache());
            usesAudioCache();
            PlaylistAdapter adapter = (PlaylistAdapter)
                recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(audioPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setCachingEnabled(usesAudioCache());
        }
        usesAudioCache();
        // On a fresh launch (no saved state), the first track starts once the service is bound,
        // under the same rule as in refreshList.
        if (needsInitialLoad) {
          // Reads as stopped, or paused on a different playlist, the same rule refreshList
          // applies.
          if (audioService.isStopped()
              || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
            playTrack(0);
          }
          needsInitialLoad = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Keeps the cache service reference and opens "Radio187126_cache.dat" once bound; disconnecting
   * clears the bound flag and the cache loader.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;

      cacheService.openCache("Radio187126_cache.dat");
      usesAudioCache();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheLoader = null;
      usesAudioCache();
    }
  };
}
