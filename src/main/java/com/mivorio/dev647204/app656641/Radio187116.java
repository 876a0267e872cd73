/*
 * Screen that lists a radio playlist and drives playback through a bound AudioService, with the
 * play, pause and stop controls sitting under a tinted toolbar. onCreate either asks
 * Radio187116_PlaylistManager to load or expand the playlist, or builds it at once from four
 * resource arrays. Manager results arrive as broadcasts to PlaylistManagerReceiver, which stores
 * the playlist, hands it to the service and refreshes the RecyclerView. onStart binds the service
 * and registers three receivers; onStop undoes all of it. AudioServiceReceiver mirrors service
 * state, position and title onto the controls, but only while the service holds this playlist. The
 * per-track context menu leads to a track info fetch shown through dialogs 3 and 2, permission
 * chains for ringtone, notification and alarm sounds, cache downloads and sharing.
 */
package com.mivorio.dev647204.app656641;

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
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener; refreshPlaylistView passes this activity three times into the
 * PlaylistAdapter constructor.
 */
public class Radio187116 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
  private static boolean sDefaultEnabled = true;
  /**
   * Static, so one checker is shared by every instance; isParentReachable queries it with the
   * "material" key.
   */
  private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
  /**
   * Keys of the instance-state bundle. onSaveInstanceState writes each value under these keys and
   * onCreate reads it back under the same key, so a key changed on one side silently loses that
   * value after recreation.
   */
  private static final String STATE_LAST_ERROR_HTML = "LastBad7Html";
  private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATE_START_PROGRESS_WHEN_ACTION_READY =
      "StartProgressWhenActionReady";
  private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATE_STATUS_TEXT = "StatusText";
  /**
   * Path given to the PlaylistBuilder in onCreate and in expandPlaylist, so a playlist built
   * directly and one expanded by the manager carry the same path.
   */
  private static final String PLAYLIST_LOCATION =
      "Radio187116/radio_playlist_656641_647204_187116";
  /**
   * Keys in the activity's private preferences. savePlaybackState writes all three; of these,
   * refreshPlaylistView reads only the list index, and uses it to restore the scroll position.
   */
  private static final String SHARED_PREFERENCE_LIST_INDEX = "listIndex";
  private static final String SHARED_PREFERENCE_PLAYER_STATE = "playerState";
  private static final String SHARED_PREFERENCE_KEY_CURRENT_TRACK = "currentTrack";
  /**
   * Background color from the last toolbar swatch; onToolbarSwatchReady stores it and paints the
   * music controls bar with it.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle. It is kept even when the title view is missing, is saved
   * across recreation, and is compared with R.string.no_track so that a "no track" message
   * survives later state broadcasts.
   */
  private String statusText;
  /**
   * Set when the binding connects and cleared in onDestroy. Binding is asynchronous, so nearly
   * every use checks it for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Both are set by cacheServiceConnection; on connect it opens the cache file
   * "Radio187116_cache.dat".
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Running cache reconciliation, if any; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated once in onCreateDialog(2) and refilled in onPrepareDialog. onSaveInstanceState reads
   * its scroll offset.
   */
  private View trackInfoView;
  /**
   * Texts and scroll offset shown by the track info dialog. showTrackInfo fills them,
   * onPrepareDialog(2) displays them, and they go into the saved state so a recreated activity can
   * show the same dialog again.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  // Item whose track info is being fetched; kept across activity recreation.
  AudioItem pendingTrackItem;
  // Kept so that it can be canceled when the dialog is canceled or the activity is destroyed.
  TrackInfoTask trackInfoTask;
  // Live stream track info is only requested for a URI that differs from this one.
  volatile String lastErrorHtml;
  /**
   * Computed by Playlist.isExpandable from the track types and files arrays. When true, the
   * playlist comes from the manager service, the list is saved in onStop and reloaded or
   * re-expanded in onRestart; when false, onCreate builds it directly.
   */
  private boolean playlistExpandable;
  /**
   * True only when onCreate ran without saved state. It is cleared after the first automatic
   * playTrack(0), so autoplay happens at most once per launch and never after a rotation.
   */
  private boolean freshLaunch;
  private boolean retainingInstance;
  /**
   * -1 means not yet set; onCreate fills it from AppInfo.getThemeColor, and the share text passes
   * it to AppInfo.getAppName.
   */
  int sourceIconId = -1;
  /**
   * Together with pendingTrackIndex, remembers which sound type (1 ringtone, 2 notification, 3
   * alarm) and which track wait for a permission round trip. -1 means nothing is pending. Every
   * cancel, deny or completion resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast is reused, so a new message replaces the text of the one showing instead of queuing
   * behind it.
   */
  private Toast toast = null;
  // Theme dependent color fields
  private int toolbarTint = 0xDFFFFFFF;
  /**
   * Starts equal to toolbarTint; applyToolbarTheme recomputes both.
   */
  private int toolbarTintAccent = 0xDFFFFFFF;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * serviceBound follows the connection callbacks. serviceStarted is set as soon as bindService is
   * called, so onStart does not bind a second time before the connection arrives; onStop unbinds
   * when either flag is set.
   */
  private boolean serviceBound = false;
  private boolean serviceStarted = false;
  /**
   * These flags gate the ringtone, notification and alarm entries of the context menu and the
   * handlers of groups 1 to 3; canShare gates group 4.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotificationSound = false;
  private boolean canSetAlarmSound = false;
  private boolean canShare = true;
  /**
   * Decides in onCreateOptionsMenu whether the share item is kept as an always-visible action or
   * removed.
   */
  private boolean showShareAction = true;
  private boolean blinkOn = false;
  /**
   * Created on the thread that builds the activity. showTrackInfo and onPrepareDialog post dialog
   * work through it, so results from background tasks reach the UI on that thread.
   */
  private final Handler handler = new Handler();
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheHelper cacheQueue;
  /**
   * These view references are looked up lazily with findViewById. onStop nulls trackTitleView and
   * seekBar so the next use looks them up again, and updateNowPlaying writes the title only while
   * trackTitleView is null.
   */
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Holds the refresh menu item while the menu shows it, and null otherwise. showRefreshProgress
   * falls back to startProgressWhenReady while it is null.
   */
  private MenuItem refreshMenuItem;
  /**
   * A spinner request made before the menu existed; onCreateOptionsMenu replays it and
   * showRefreshProgress clears it.
   */
  private boolean startProgressWhenReady;
  /**
   * When false, onCreateOptionsMenu removes the refresh item entirely.
   */
  private boolean needRefreshAction;
  private int displayRotation = -1;
  /**
   * True while the track info dialog should be shown; its OK button and cancel clear it. When it
   * is restored true, onCreate loads the playlist with a max age of 0.
   */
  boolean showingTrackInfo;
  /**
   * The runnable flips the time text between visible and invisible each time it runs. It is
   * started while the service is paused on this playlist, so the elapsed time blinks. Each path
   * that stops it sets the text VISIBLE again, because a stop can land on the invisible phase.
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
  /**
   * Binding callbacks for AudioService. On connect it reconciles the playlists: the service's
   * playlist wins when it matches ours, otherwise ours is copied in and a fresh launch starts
   * track 0.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The service comes out of the binder's reference with get(); later steps check audioService
      // for null before using it.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      updateNowPlaying();
      // Resumes blinking when the binding lands while the service is already paused on this
      // playlist.
      if (audioService != null && isCurrentPlaylistPlaying() &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      // If we've already loaded the playlist...
      if (playlist != null && audioService != null) {
        // Read before anything is copied into the service, so the autoplay check below still sees
        // whether the service started out empty.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // If the service still has the playlist that we brought up,
          // then we pick up where we left off.
          if (playlist.matches(servicePlaylist)) {
            // Adopts the service's own playlist object, so the current index and state the service
            // keeps are the ones this screen and its adapter show.
            playlist = servicePlaylist;
            // The same pair of calls, player type 3 and autoplay off, accompanies every hand-over
            // of the playlist to the service in this class.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // No existing playlist, so copy ours into the service.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // On a fresh launch with no service playlist, start playing the first track.
        if (freshLaunch && (servicePlaylist == null || servicePlaylist.size() == 0)) {
          playTrack(0);
          freshLaunch = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      // The cache is opened as soon as the binding arrives, before any cache call from this
      // activity can need it.
      audioCacheService.openCache("Radio187116_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // The queue belongs to the cache binding, so it is dropped along with it.
      cacheQueue = null;
    }
  };
  /**
   * Polls the service position about once a second. It reschedules itself only while the service
   * is playing, so a pause or stop ends the loop; it posts on the seek bar when there is one,
   * otherwise on the time text, and onStop removes it from both.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // -1 means the service has no position; the time then reads "0:00".
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds the share or "listening to" text for one item. Example: title "Song", artist "A", no
   * album, year "1999" gives "Song (A, 1999)", and the URI is appended after a space when
   * showsUrl() is true. With no title the URI alone is used. A non-empty result is wrapped in
   * R.string.listening_to; an empty one returns "" so callers can pick a fallback.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String nowPlayingText = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        nowPlayingText = title;

        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;

        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;

        // Only the fields that are present go inside the parentheses, joined by ", ", so no empty
        // parentheses or dangling commas appear.
        if (haveArtist || haveAlbum || haveYear) {
          nowPlayingText += " (";
          if (haveArtist) {
            nowPlayingText += artist;
            if (haveAlbum) {
              nowPlayingText += ", " + album;
            }
            if (haveYear) {
              nowPlayingText += ", " + year;
            }
          } else if (haveAlbum) {
            nowPlayingText += album;
            if (haveYear) {
              nowPlayingText += ", " + year;
            }
          } else if (haveYear) {
            nowPlayingText += year;
          }
          nowPlayingText += ")";
        }
        if (audioItem.showsUrl()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += audioItem.uri;
        }
      } else {
        // Without a title, the URI stands in for the whole text and the artist, album and year are
        // not consulted.
        String url = audioItem.uri;
        if (url != null && url.length() > 0) {
          nowPlayingText = audioItem.uri;
        }
      }
    }

    return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist. PlaylistManagerReceiver
   * handles the answer: PLAYLIST_LOADED stores and shows the playlist, while PLAYLIST_NOT_LOADED
   * starts expandPlaylist.
   */
  private void loadPlaylist(long toleranceMillis) {
    Intent intent =
        new Intent("com.mivorio.dev647204.app656641.Radio187116.PlaylistManager.action.LOAD", null,
            this, Radio187116_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
        "Radio187116_playlist.json");
    // onCreate passes 0 while track info is pending or showing and 86400000 ms (one day)
    // otherwise; onRestart always passes one day.
    intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS",
        toleranceMillis);
    startService(intent);
  }

  /**
   * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
   * The request code doubles as the sound type: 1 ringtone, 2 notification, 3 alarm. When the
   * permission is missing, the answer comes back through onRequestPermissionsResult with that
   * code, and the pending fields carry the track index there.
   */
  private void saveTrackWithPermission(int requestCode, int index) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = index;

    // Without the permission, either explain first (the rationale dialog) or ask directly; only
    // the dialog's positive button goes on to ask.
    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
              case DialogInterface.BUTTON_NEGATIVE:
                Radio187116.this.pendingRequestCode = -1;
                Radio187116.this.pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                // pendingRequestCode still holds the requestCode set above, so the permission
                // result arrives under the matching sound type.
                ActivityCompat.requestPermissions(Radio187116.this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    Radio187116.this.pendingRequestCode);
                break;
              default:
                Radio187116.this.pendingRequestCode = -1;
                Radio187116.this.pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio187116.this.pendingRequestCode = -1;
            Radio187116.this.pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat
            .requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
      }
    } else {
      // Permission already held: the code maps straight to a RingtoneManager type. Any other code
      // does nothing, and the pending fields are cleared either way.
      switch (requestCode) {
        case 1:
          setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Shows fetched track info. It is called from task callbacks, so the work is posted to the
   * handler. It removes the progress dialog 3, composes the title and the listener statistics, and
   * opens dialog 2. Example: item "Station" with song title "X" gives "Station", a blank line,
   * then "X". A status other than 0 reads as online.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    // Cleared before posting, so the fetch counts as finished and a later cancel or onDestroy has
    // no task to cancel.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(3);
              // null and the ShoutcastInfo.empty() instance, compared by reference, both mean
              // there is no stream info; only the item title is shown then.
              if (info == null || info == ShoutcastInfo.empty()) {
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
              } else {
                String newline = System.getProperty("line.separator");
                if (info.getSongTitle().length() > 0) {
                  trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                } else {
                  trackInfoTitle = item.title;
                }
                trackInfoShoutcast =
                    ((info.status != 0) ? getString(R.string.metadata_status_online) :
                        getString(R.string.metadata_status_offline))
                        + newline
                        + getString(R.string.metadata_current_listeners,
                        info.currentListeners, info.uniqueListeners)
                        + newline
                        + getString(R.string.metadata_peak_listeners, info.peakListeners)
                        + newline
                        + getString(R.string.metadata_max_listeners, info.maxListeners)
                        + newline
                        + getString(R.string.metadata_bitrate, info.bitrate);
              }
              // Artist, album and year are always blanked here, so onPrepareDialog hides their
              // sections.
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
              // A URI that produced no info is remembered, so opening the info for the same live
              // stream again skips the network and shows the empty info at once.
              if ((info == null || info == ShoutcastInfo.empty()) && isNewHtml(item.uri)) {
                lastErrorHtml = item.uri;
              }
            }
          }
      );
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by whichButton; closing the
   * dialog with back or an outside touch reaches the cancel listener instead.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener permissionCallback,
      DialogInterface.OnCancelListener cancelCallback) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, permissionCallback)
        .setNegativeButton(android.R.string.cancel, permissionCallback)
        .setOnCancelListener(cancelCallback).create().show();
  }

  /**
   * A null URI never counts as new, so live-stream info is never requested for it.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastErrorHtml);
  }

  /**
   * null or empty messages are ignored; otherwise the shared toast gets the new text and is shown
   * again.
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
   * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts, and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();

      if ("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
      } else if ("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(intentAction)) {
      }
    }
  }

  /**
   * Shown when the app may not change system settings. The positive button opens the system
   * write-settings screen for this package with request code 50, and onActivityResult resumes with
   * the pending values, so they stay set on that path and are cleared on every other.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int trackPosition) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackPosition;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        switch (whichButton) {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE: {
            // The package URI opens the settings page of this app rather than the general list.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
            startActivityForResult(intent, 50);
            break;
          }
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Settings.System.canWrite exists only from API 23; before that this permission is granted at
   * install, so the method returns true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Looks the view up on first use, since onStop and recreation drop the cached reference; does
   * nothing if the layout has no such view.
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
   * Tints the music controls. -1 means no swatch color is given, so the tint comes from the
   * theme's toolbar color; otherwise the given color is used. SRC_IN keeps each icon's shape and
   * replaces its color. onCreate calls this with -1 and onToolbarSwatchReady with the swatch text
   * color.
   */
  private void applyToolbarTheme(int toolbarSwatchColor) {
    if (toolbarSwatchColor == -1) {
      int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarThemeAttr != 0) {
        toolbarTint = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, toolbarThemeAttr));
      }
    } else {
      toolbarTint = toolbarSwatchColor;
    }
    // The accent falls back to the plain tint when the theme has no toolbar theme attribute.
    toolbarTintAccent = toolbarTint;
    int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarThemeAttr != 0) {
      toolbarTintAccent = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, toolbarThemeAttr), toolbarTint);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(toolbarTint);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(toolbarTint);
    }
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Mirrors AudioService broadcasts onto the controls. Everything is ignored while the service
   * holds another playlist, so playback of a different list never changes this screen. After a
   * state change, the adapter is told to redraw so the rows show the new state.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();

      if (isCurrentPlaylistPlaying()) {
        if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(intentAction)) {
          String stateString = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
          // The player type extra is read but not used.
          intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
          // Enum valueOf throws on a name that is no constant, so unknown names are filtered out
          // first.
          if (!AudioService.PlaybackState.isName(stateString)) return;
          switch (AudioService.PlaybackState.valueOf(stateString)) {
            // Stopped: position and time reset, the play button returns, and blinking ends.
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinkTimer != null && timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              // If the status text has been set to "No track",
              // don't let the state change clear it.
              if (statusText != null &&
                  !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            // Preparing shows the pause button at once and resets the position, so the controls
            // already look like playback while the stream opens.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if (blinkTimer != null && timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              break;
            // Paused starts the blinking time text; Playing and Stopped end it.
            case Paused:
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
            case Playing:
              updateNowPlaying();
              updatePlayPauseButtons(true);
              if (blinkTimer != null && timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              break;
          }
          // Runs for every known state, so the list rows follow the service state.
          RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
          if (recyclerAdapter != null) {
            recyclerAdapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(intentAction)) {
          // The seek bar is moved only if it has already been looked up; the time text is updated
          // in both cases. A missing position extra reads as 0.
          if (seekBar != null) {
            int position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            int position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(position));
          }
        } else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED"
            .equals(intentAction)) {
          // This local shadows the statusText field; the field is reached below as
          // Radio187116.this.statusText.
          String statusText =
              intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
          // An empty text becomes "no track". While the service is stopped, a real title is
          // blanked, except when the screen already shows "no track". Example: stopped with "no
          // track" showing leaves the incoming title as it is.
          if (statusText == null || statusText.length() == 0) {
            statusText = getString(R.string.no_track);
          } else if (audioService != null &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if (Radio187116.this.statusText != null &&
                !Radio187116.this.statusText.equals(getString(R.string.no_track))) {
              statusText = "";
            }
          }
          setTrackTitle(statusText);
        } else if ("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(intentAction)) {
        } else if ("com.mivorio.dev647204.app656641.broadcast.ERROR".equals(intentAction)) {
          // A broadcast error message replaces the title line; a missing one changes nothing.
          String errorMessage =
              intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Stores the text before touching the view, so the saved state keeps it even when the layout has
   * no title view.
   */
  private void setTrackTitle(String status) {
    statusText = status;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(status);
    }
  }

  /**
   * Handles the playlist manager's answers. LOADED and EXPANDED both install the new playlist with
   * repeat off and the current shuffle order, sync it to the service and refresh the list. LOADED
   * also saves it and restarts blinking when paused; EXPANDED hides the spinner. NOT_LOADED starts
   * an expansion, and an ERROR_EXPANDING status hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      boolean serviceSameFolder;
      String action = intent.getAction();
      if ("com.mivorio.dev647204.app656641.Radio187116.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // See if the current playlist is "bound" to the service playlist.
        serviceSameFolder = false;
        // Checked against the old playlist, before it is replaced: the service counts as on the
        // same list when it has no playlist or a matching one.
        if (audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(playlist))) {
          serviceSameFolder = true;
        }
        // Update the playlist settings.
        Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
        // getPlayOrder still reads the old playlist at this point, so the user's shuffle choice
        // carries over to the new one.
        Playlist.ShuffleMode sm = getPlayOrder();
        Playlist newPlaylist = Radio187116_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = rm;
          playlist.shuffleMode = sm;
          // Sync the playlist to the audio service if necessary.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // A freshly loaded list is saved again through the manager; the expanded branch relies
          // on SAVE_AFTER_EXPANDING instead.
          savePlaylist();
          // When the service was on this list, it gets the new object again after the sync, as the
          // service's current playlist.
          if (serviceSameFolder) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlaying();
          if (audioService != null && isCurrentPlaylistPlaying() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.mivorio.dev647204.app656641.Radio187116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // Nothing saved could be loaded, so the playlist is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.mivorio.dev647204.app656641.Radio187116.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        serviceSameFolder = false;
        if (audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(playlist))) {
          serviceSameFolder = true;
        }
        // Update the playlist settings.
        Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode sm = getPlayOrder();
        Playlist newPlaylist = Radio187116_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = rm;
          playlist.shuffleMode = sm;
          // Sync the playlist to the audio service if necessary.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (serviceSameFolder) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Hide the progress whether or not a playlist was returned.
        hideRefreshProgress();
      } else if ("com.mivorio.dev647204.app656641.Radio187116.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.mivorio.dev647204.app656641.Radio187116.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String statusString =
            intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws if the status string names no PlaylistStatus constant. Only
          // ERROR_EXPANDING causes an action here: it stops the spinner that expandPlaylist
          // started.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
          switch (playlistStatus) {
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

  }

  /**
   * Background pass that brings cache entries in line with the playlist. It clears the cached flag
   * when a cached file is missing, starts queued downloads, marks stale PLAYING or STREAMING
   * entries as STOPPED, and sets the state of the service's current track. The result tells
   * onPostExecute whether the list needs a redraw.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio187116 activity;

    @Override
    protected final Object doInBackground(Object[] queue) {
      boolean updateViews = false;
      // Without a playlist or a bound cache service, nothing is checked and no redraw is
      // requested.
      if (activity.playlist != null && activity.audioCacheService != null) {
        // With caching turned off, fileExists below is always false, so every entry flagged as
        // cached gets setDownloaded(false).
        boolean keepCache = CachePreferences.isCachingEnabled();
        boolean downloadUncached = CachePreferences.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isCurrentPlaylist =
              activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another playlist, no track here counts as current, so none of
          // them receives a playing state.
          AudioItem current =
              isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // isCancelled is checked for every item, so onStop's cancel ends the loop early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentTrack = item.matches(current);
              if (activity.audioCacheService.contains(uri)) {
                // Clear the cached flag if the cached file is not available.
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  boolean fileExists = keepCache &&
                      activity.audioCacheService != null && uri != null &&
                      uri.length() > 0 &&
                      new File(activity.audioCacheService.getPath(uri)).exists();
                  if (!fileExists) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    updateViews = true;
                  }
                }
                CacheItem.CacheState currentState = cacheItem.state;
                // Queued items are downloaded only when auto-download is on and the item is
                // downloadable and not a live stream. The stale-state cleanup in the else branch
                // is skipped for those queued items.
                if (downloadUncached && currentState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                    activity.audioCacheService.download(item.uri, false, false);
                  }
                } else {
                  // Mark items that are no longer playing or streaming as stopped.
                  if (currentState == CacheItem.CacheState.PLAYING ||
                      currentState == CacheItem.CacheState.STREAMING) {
                    // An entry shown as playing or streaming that is not the service's current
                    // track of this playlist is reset to STOPPED.
                    if (!isCurrentPlaylist || !isCurrentTrack) {
                      activity.audioCacheService
                          .setState(uri, CacheItem.CacheState.STOPPED);
                      updateViews = true;
                    }
                  }
                }
              }
              // Update the state of the service's current track.
              if (isCurrentPlaylist && isCurrentTrack) {
                // The current track becomes STREAMING or PLAYING when the service plays, or PAUSED
                // when it is paused; in any other service state its entry is left alone.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService
                        .setState(uri, CacheItem.CacheState.STREAMING);
                    updateViews = true;
                  } else {
                    activity.audioCacheService
                        .setState(uri, CacheItem.CacheState.PLAYING);
                    updateViews = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                  updateViews = true;
                }
              }
            }
          }
        } else {
          // With no audio service, only the missing-file check runs, since there is no current
          // track to compare against.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.contains(uri)) {
                // Clear the cached flag if the cached file is not available.
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  boolean fileExists = keepCache &&
                      activity.audioCacheService != null && uri != null &&
                      uri.length() > 0 &&
                      new File(activity.audioCacheService.getPath(uri)).exists();
                  if (!fileExists) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    updateViews = true;
                  }
                }
              }
            }
          }
        }
      }
      return new Boolean(updateViews);
    }

    @Override
    protected final void onPostExecute(Object result) {
      boolean updateViews = ((Boolean) result).booleanValue();
      // Runs on the UI thread. A cancelled task or an unchanged cache skips the redraw.
      if (!isCancelled() && updateViews && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * Shows exactly one of play and pause. Pause shows only when playing is true and the service
   * holds this playlist.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean isPlaying = playing && isCurrentPlaylistPlaying();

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
   * True when the service holds a playlist matching this one, whether it is playing, paused or
   * stopped.
   */
  private boolean isCurrentPlaylistPlaying() {
    boolean isCurrent =
        audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    return isCurrent;
  }

  /**
   * Order of sources: this activity's playlist, then the service, then SEQUENTIAL when neither
   * exists.
   */
  private Playlist.ShuffleMode getPlayOrder() {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Applies a shuffle order to both the activity's and the service's playlist and stores its name
   * under PLAYLIST_MODE in the shared preferences. A null or empty message means no toast, which
   * is how the options menu calls it.
   */
  private void setPlayOrder(final Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs =
        getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", 0);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so the choice is on disk before the method returns.
        prefsEditor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Same pattern as setPlayOrder for the repeat mode. The service is told through setRepeatMode
   * instead of a field, and the value is stored under REPEAT_MODE.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs =
        getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", 0);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", repeatMode.name());
        prefsEditor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * The intent carries only the file name, so the playlist itself is handed over through the
   * manager's static slot. That slot must be set before startService, or the manager may save a
   * stale playlist.
   */
  private void savePlaylist() {
    Intent intent =
        new Intent("com.mivorio.dev647204.app656641.Radio187116.PlaylistManager.action.SAVE", null,
            this, Radio187116_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
        "Radio187116_playlist.json");
    Radio187116_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Shows the playlist: creates the adapter on first use and otherwise swaps its playlist, then
   * scrolls to the row saved by savePlaybackState (0 when none is saved). On a fresh launch with
   * both playlist and service present, it may start track 0.
   */
  void refreshPlaylistView() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(
            new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio187116));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      // Restore the scroll position.
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        // Defaults to the first row when nothing is saved.
        int index = prefs.getInt(SHARED_PREFERENCE_LIST_INDEX, 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      if (freshLaunch && (playlist != null && audioService != null)) {
        // Start the first track if the service is stopped, or paused on another playlist.
        boolean currentPlaylistUnpaused = playlist.matches(audioService.getPlaylist());
        // Autoplay when the service is stopped, or paused on a different playlist. Example:
        // service paused on this same playlist means no autoplay, so the paused track can be
        // resumed.
        boolean startPlaying =
            audioService.isStopped() ||
                (audioService.isPaused() && !currentPlaylistUnpaused);
        if (startPlaying) {
          playTrack(0);
        }
        // Cleared even when nothing was started, so autoplay is considered only once.
        freshLaunch = false;
      }
    }
  }

  // Hands the new playlist to the audio service, keeping the service's current track
  // selected in it when the service already plays the same playlist.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Only when the service already holds a playlist is its current track carried over;
        // otherwise the new playlist is handed over as it is.
        Playlist.prepare();
        // When the service's playlist is not equal to the activity's playlist and does not match
        // the new one either, the method returns and the service keeps its own list.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // Uses the service's index only when the item at that index is the service's current
          // item. Otherwise it searches the new playlist for that item, first by item and then by
          // URI. Example: after a reorder the URI search still finds the track; with no current
          // item the index stays -1.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
              audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or one out of range leaves the new playlist's current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes over the service's playback state, so the rows show what the
        // service is doing.
        newPlaylist.state = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Plays one track. The playlist's current index moves first, even when playback cannot start.
   * recyclerView is used without a null check, so this needs onCreate to have set it up. Without
   * an adapter item or a bound service, nothing is sent.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      // Tell the playlist to set the current index to the clicked item.
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      // The play command goes to the service's own class with the chosen index in TRACK_INDEX.
      Intent intent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Nulling the title view lets updateNowPlaying write the new track's title.
      trackTitleView = null;
      // When the service is not bound yet, the same intent also binds it, and onServiceConnected
      // then refreshes the display.
      if (!serviceBound) {
        serviceStarted = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateNowPlaying();
      }
    }
  }

  /**
   * Sends a track to SetRingtoneService as the given RingtoneManager sound type. Checks run in
   * order: external storage mounted, playlist present, valid index, not a live stream, then the
   * ringtone rule. The first failed check shows a long toast and stops.
   */
  private void setTrackAsSound(int index, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item != null) {
          if (!item.trackType.isLiveStream()) {
            // Notification and alarm sounds always pass this check; a ringtone needs
            // isWifiOnlyDevice to return true.
            if (isWifiOnlyDevice() || type != RingtoneManager.TYPE_RINGTONE) {
              Intent intent =
                  new Intent(Radio187116.this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
              intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Display name of a sound type for the toasts above. Types other than the three RingtoneManager
   * constants throw.
   */
  private String getSoundTypeName(int type) {
    String typeName;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }

  /**
   * Asks the manager to rebuild the playlist from the resource arrays. A skeleton playlist with
   * path, repeat off and the current shuffle order goes into the manager's static slot first. The
   * intent carries the four array ids and asks for a save afterwards, and the refresh spinner
   * shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
   */
  private void expandPlaylist() {
    Intent intent =
        new Intent("com.mivorio.dev647204.app656641.Radio187116.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio187116_PlaylistManager.class);
    // Built before startService, so the manager finds the settings in place when it starts
    // working.
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.path = PLAYLIST_LOCATION;
    playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    playlistBuilder.shuffleMode = getPlayOrder();
    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    playlistBuilder.ownerClassName = getClass().getName();
    Radio187116_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio187116_track_files);
    intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio187116_track_titles);
    intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio187116_track_descriptions);
    intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio187116_track_types);
    intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME",
        "Radio187116_playlist.json");
    intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // If the menu does not exist yet, this only records the request for onCreateOptionsMenu.
    showRefreshProgress();
  }

  /**
   * Replaces the refresh item with an indeterminate progress view. Without a menu item yet, it
   * records the wish for onCreateOptionsMenu instead.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem,
          R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Also clears the deferred flag, so a later menu creation does not bring back a spinner that is
   * no longer wanted.
   */
  void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Handles the control buttons and indicators. Play, pause and stop go to the service. Previous
   * and next go to the service when it holds this playlist, and otherwise move the local index and
   * redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
   * ALL_TRACKS and back to OFF, each with a toast.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(
              audioService.getPlayAction(), null, this,
              audioService.getClass());
          // Plays the playlist's current index, or 0 when there is no playlist.
          intent.putExtra(
              "com.mivorio.dev647204.app656641.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
          startService(intent);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(
              new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // Check to see if the button was clicked on the same playlist.
        if (isCurrentPlaylistPlaying()) {
          Intent intent =
              new Intent(audioService.getPreviousAction(), null, this,
                  audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          // Without the service on this list, only the highlighted row moves; nothing plays.
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        // Check to see if the button was clicked on the same playlist.
        if (isCurrentPlaylistPlaying()) {
          Intent intent =
              new Intent(audioService.getNextAction(), null, this,
                  audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      } else if (id ==
          R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = getPlayOrder();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlayOrder(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // A missing playlist or repeat mode counts as OFF, so the first tap turns on single-track
        // repeat.
        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
            playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public void onItemClick(int index) {
    // Negative positions are ignored, for example RecyclerView.NO_POSITION (-1).
    if (index >= 0) {
      playTrack(index);
    }
  }

  /**
   * Each entry uses the track index as its item id and the action as its group id;
   * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification sound, 3
   * alarm sound and 4 share.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the item exists; the other entries depend only on the
        // capability flags.
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs both canSetRingtone and isWifiOnlyDevice, the same rule
      // setTrackAsSound applies.
      if (canSetRingtone && isWifiOnlyDevice()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (canSetNotificationSound) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (canSetAlarmSound) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (canShare) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Dispatches a context action: the group id picks the action and the item id is the track index.
   * Items whose id is -1, and unknown groups, go to the superclass. Every handled group returns
   * true, even when its checks stop it from doing anything.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean retValue = false;

    int index = item.getItemId();
    if (index != -1) {
      switch (item.getGroupId()) {
        // Track info: the item is stored as pending and dialog 3 is shown; onPrepareDialog(3) then
        // starts the fetch.
        case 6: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioItem.trackType.isLiveStream();
              pendingTrackItem = audioItem;
              showDialog(3);
            }
          }
          retValue = true;
          break;
        }
        case 14: {
          playTrack(index);
          retValue = true;
          break;
        }
        case 15: {
          playTrack(index);
          retValue = true;
          break;
        }
        // Pause (16) and stop (17) act only on the service's current track of this same playlist;
        // any other row does nothing.
        case 16: {
          if (audioService != null && playlist != null &&
              playlist.matches(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(index)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass()));
            }
          }
          retValue = true;
          break;
        }
        case 17: {
          if (audioService != null && playlist != null &&
              playlist.matches(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(index)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass()));
            }
          }
          retValue = true;
          break;
        }
        // On the current track of this playlist, this releases the player and resets the cached
        // progress to 0. On any other track, only the cached progress is reset, and only when the
        // cache service is bound.
        case 18: {
          if (audioService != null && playlist != null) {
            boolean needUiUpdate = false;
            if (playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(index)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.releasePlayer();
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(index), 0);
              }
              needUiUpdate = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(index), 0);
              needUiUpdate = true;
            }
            if (needUiUpdate) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          retValue = true;
          break;
        }
        case 1: {
          if (canSetRingtone) {
            // Write-settings permission is checked first; storage permission follows inside
            // saveTrackWithPermission, so a sound can need two prompts.
            if (canWriteSettings()) {
              saveTrackWithPermission(1, index);
            } else {
              requestWriteSettingsPermission(1, index);
            }
          }
          retValue = true;
          break;
        }
        case 2: {
          if (canSetNotificationSound) {
            if (canWriteSettings()) {
              saveTrackWithPermission(2, index);
            } else {
              requestWriteSettingsPermission(2, index);
            }
          }
          retValue = true;
          break;
        }
        case 3: {
          if (canSetAlarmSound) {
            if (canWriteSettings()) {
              saveTrackWithPermission(3, index);
            } else {
              requestWriteSettingsPermission(3, index);
            }
          }
          retValue = true;
          break;
        }
        case 11: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            // Download with autoplay (11) or without (12), only for downloadable, non-live items.
            // Through the bound cache service when available, otherwise through a DOWNLOAD intent
            // that starts AudioCacheService.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true);
              } else {
                Intent intent =
                    new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI",
                    audioItem.uri);
                intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }
          retValue = true;
          break;
        }
        case 12: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, false);
              } else {
                Intent intent =
                    new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI",
                    audioItem.uri);
                intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          retValue = true;
          break;
        }
        // Cancelling a download needs the bound cache service; without it nothing happens.
        case 13: {
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioCacheService.cancel(audioItem.uri);
            }
          }
          retValue = true;
          break;
        }
        // Delete from the cache, through the binding or through a DELETE intent.
        case 19: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.delete(audioItem.uri);
              } else {
                Intent intent =
                    new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI",
                    audioItem.uri);
                startService(intent);
              }
            }
          }
          retValue = true;
          break;
        }
        case 4: {
          if (canShare) {
            boolean haveAudioItem = false;
            Intent sendIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                // A non-empty text is wrapped in R.string.listening_to.
                String nowPlayingText = buildNowPlayingText(audioItem);
                // Fallback text built from the app name, for an item without title or URI.
                if (nowPlayingText.length() == 0) {
                  nowPlayingText =
                      getString(R.string.listening_to,
                          AppInfo.getAppName(this, sourceIconId));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                haveAudioItem = true;
              } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
            if (haveAudioItem && sendIntent != null) {
              startActivity(sendIntent);
            }
          }
          retValue = true;
          break;
        }
        default:
          retValue = super.onContextItemSelected(item);
          break;
      }
    } else {
      retValue = super.onContextItemSelected(item);
    }

    return retValue;
  }

  /**
   * Request code 50 comes back from the write-settings screen. If writing is now allowed and a
   * sound request is pending, the flow continues with the storage permission; otherwise the
   * pending request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    switch (requestCode) {
      case 50: {
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            saveTrackWithPermission(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }
    // The superclass still receives every result, including 50.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Builds the screen: inflates the radio controls into the view stub, wires the buttons, sets up
   * the list, restores saved state and obtains a playlist. The playlist is either built here from
   * resources or requested from the manager, depending on whether it is expandable and whether the
   * manager is busy. The end of the method tints the controls from the theme.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Radio187116_activity_title);

    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      // The controls layout is chosen at run time. NO_ID keeps the stub's own id off the inflated
      // view, so R.id.music_controls keeps pointing at the controls container.
      viewStub.setLayoutResource(R.layout.radio_controls);
      viewStub.setInflatedId(View.NO_ID);
      View inflatedView = viewStub.inflate();
      if (inflatedView == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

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


    // The RecyclerView and its layout manager are set before any code below can call
    // refreshPlaylistView, which uses them.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (sourceIconId == -1) {
      sourceIconId = AppInfo.getThemeColor(this);
    }

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
      lastErrorHtml = savedInstanceState.getString(STATE_LAST_ERROR_HTML);
      pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
      trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
      // A restored title is written to the view at once, before the service connects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady =
          savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
    }
    // Any saved state counts as a recreation, so the autoplay paths in refreshPlaylistView and
    // onServiceConnected stay off.
    freshLaunch = savedInstanceState == null;

    // If the playlist manager is currently loading a playlist, wait for its broadcast.
    if (!Radio187116_PlaylistManager.isLoading(this)) {
      // An expandable playlist comes from the manager. A max age of 0 is passed while track info
      // is showing or pending, and one day otherwise. A non-expandable one is built here from the
      // four arrays and shown immediately.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio187116_track_types, R.array.Radio187116_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long toleranceMillis = showingTrackInfo || pendingTrackItem != null ?
            0L : 86400000L;
        loadPlaylist(toleranceMillis);
      } else {
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = PLAYLIST_LOCATION;
        Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this,
            R.array.Radio187116_track_files,
            R.array.Radio187116_track_titles,
            R.array.Radio187116_track_descriptions,
            R.array.Radio187116_track_types);
        trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        trackBuilder.shuffleMode = getPlayOrder();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.ownerClassName = getClass().getName();
        playlist = trackBuilder.build();
        refreshPlaylistView();
      }
    } else {
      // The manager is busy, so its broadcast will bring the playlist. The flags are computed
      // fresh only on a first launch, since a recreation has just restored them, and the spinner
      // shows while an expansion runs.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio187116_track_types, R.array.Radio187116_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio187116_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Hardware volume keys adjust music volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // The rotation is recorded once per creation.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyToolbarTheme derive the tint from the theme; the swatch callback applies its
    // own color later.
    int toolbarSwatchColor = -1;
    applyToolbarTheme(toolbarSwatchColor);
  }

  /**
   * Creates the managed dialogs. Dialog 2 shows track info in an inflated view that the activity
   * keeps; dialog 3 is an indeterminate progress dialog shown during the fetch. Content is filled
   * in onPrepareDialog, which runs each time a dialog is shown.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog retValue;

    switch (id) {
      case 2: {
        trackInfoView = LayoutInflater.from(this).inflate(
            R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        retValue = builder
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, 
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(
                      DialogInterface dialog,
                      int whichButton) {
                    // OK and cancel both clear the flag, so the dialog does not come back after
                    // recreation.
                    showingTrackInfo = false;
                  }
                })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        retValue = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                // Cancelling the progress dialog stops the running fetch, and removeDialog makes
                // the next showDialog(3) build a fresh dialog and start a new fetch. Without a
                // task, the dialog just closes.
                if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackItem = null;
                  removeDialog(3);
                }
              }
            });
        break;
      }
      default: {
        retValue = super.onCreateDialog(id);
        break;
      }
    }

    return retValue;
  }

  /**
   * Fills the dialogs each time they are shown. For 2, each section (artist, album, year, stream,
   * description) shows its heading, divider and text only when the text is non-empty, and hides
   * all three otherwise. For 3, it starts the right fetch for the pending item: asset file, remote
   * file or live stream.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Nothing is filled unless the dialog is meant to be showing and its view exists.
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // An empty title shows the "no title" text rather than a blank line.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }

        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied with post rather than at once, so the description
            // set above is laid out before scrolling.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // The pending item comes from the context menu or from the restored state.
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        if (!item.trackType.isLiveStream()) {
          TrackInfoListener callback;
          pendingTrackItem = item;
          callback = new Radio187116TrackInfoReadyListener(this, item);
          // Asset tracks are read through a file descriptor by AssetTrackInfoTask; other non-live
          // tracks are read from their URI by RemoteTrackInfoTask. Both report to the same ready
          // listener.
          if (item.isAsset()) {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
            trackInfoTask = assetTask;
            try {
              // The asset path is the folder plus the file, for example "tracks" and "a.mp3" give
              // "tracks/a.mp3". Without a playlist the file is used as it is.
              String filename = item.uri;
              String assetFolder = playlist != null ? playlist.folder : null;
              if (assetFolder != null && !"".equals(assetFolder)) {
                filename = assetFolder + "/" + filename;
              }
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
            } catch (IOException e) {
              e.printStackTrace();
              // When the asset cannot be opened, the fetch is dropped and TrackInfoFallback is
              // posted to show what is known.
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new TrackInfoFallback(this, item));
              }
            }
          } else {
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[] { item.uri });
          }
        } else {
          // Live streams are queried only for a URI other than the last one that returned nothing;
          // otherwise the empty info is shown straight away.
          if (isNewHtml(item.uri)) {
            pendingTrackItem = item;
            ShoutcastListener callback = new ShoutcastListener(this, item);
            RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(callback);
            trackInfoTask = streamTask;
            streamTask.execute(new String[] { item.uri });
          } else {
            showTrackInfo(item, ShoutcastInfo.empty());
          }
        }
      } else {
        // No pending item, as after a recreation while nothing was being fetched: an error task is
        // posted.
        if (handler != null) {
          handler.post(new Radio187116TrackInfoErrorTask(this));
        }
      }
    }
  }

  /**
   * Inflates the options menu. Share is kept as an always-visible action with its icon, or
   * removed. Refresh is kept only when needRefreshAction is set; then its item is remembered and a
   * deferred spinner request is replayed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshProgress();
      }
    } else {
      // Without a refresh action the item reference is dropped, so showRefreshProgress only
      // records the request.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Cancels a running info fetch and drops the pending item and service, so late callbacks find
   * nothing to act on.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  /**
   * Handles the options menu. Shuffle items return false after acting, so the superclass also sees
   * them. Repeat items count as handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retValue = false;

    switch (item.getItemId()) {
      case R.id.share:
        String nowPlayingText = "";
        // If the service is active, use what the service says is playing;
        // otherwise use the playlist's current item.
        if (audioService != null && audioService.isActive()) {
          // While the service is active its text wins, unless it is empty or "no track"; the
          // current item's URI is appended when showsUrl() allows it.
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 &&
              !nowPlaying.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.showsUrl()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Otherwise the playlist's current item supplies the text, but only when a current index
          // is set.
          AudioItem audioItem = playlist.getCurrentItem();
          nowPlayingText = buildNowPlayingText(audioItem);
        }
        // With nothing playing and nothing selected, the share text falls back to the app name.
        if (nowPlayingText.length() == 0) {
          nowPlayingText =
              getString(R.string.listening_to, AppInfo.getAppName(this, sourceIconId));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(sendIntent);
        retValue = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this,
              audioService.getClass()));
        }
        retValue = true;
        break;
      case R.id.refresh:
        // The scroll row and player state are saved before rebuilding, so the refreshed list
        // scrolls back to the same row.
        savePlaybackState();
        expandPlaylist();
        retValue = true;
        break;
      case R.id.shuffle_mode_on:
        setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          retValue = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          retValue = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          retValue = true;
        }
        break;
      // Always shows the "no current track" toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        retValue = true;
        break;
    }

    return retValue || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saved on every pause, so the scroll row and current track survive even if the process is
    // then ended.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 match the sound types used by saveTrackWithPermission. Only the first
   * result is checked, because only one permission is asked for. A denial does nothing further.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    // The pending values are cleared for every code, granted or not.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Expandable playlists are refreshed on return: EXPANDED status expands again, and SAVED reloads
   * with a one-day max age. Any other status leaves the playlist as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio187116_PlaylistManager.getStatus(this);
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

  /**
   * Marks that the instance is being retained for a configuration change; onPause resets the mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Stores the first fully visible row (0 if none), the playlist state name and its current index
   * in the activity's preferences. Nothing is saved before the layout manager exists.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt(SHARED_PREFERENCE_LIST_INDEX, index);
          if (playlist != null) {
            prefsEditor.putString(SHARED_PREFERENCE_PLAYER_STATE,
                playlist.state.name());
            prefsEditor.putInt(SHARED_PREFERENCE_KEY_CURRENT_TRACK,
                playlist.getCurrentIndex());
          }
          prefsEditor.commit();
        }
      }
    }
  }

  /**
   * Saves everything onCreate restores. The pending item is written only when one exists. The
   * dialog scroll offset is read from the live view and written only while the dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO,
          pendingTrackItem);
    }
    savedInstanceState.putString(STATE_LAST_ERROR_HTML, lastErrorHtml);
    savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
    savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
    savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY,
        startProgressWhenReady);
    savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
    savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The play mode is read again on each start, so a changed preference takes effect after
    // returning to the screen.
    playerType = PodcastPreferences.getPlayMode(this);

    // Binds only once. serviceStarted is set before the connection arrives, so a quick stop and
    // start does not bind twice.
    if (!serviceBound && !serviceStarted) {
      serviceStarted = true;
      Intent intent =
          new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this,
              AudioService.class);
      intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection,
          Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only when its field is null, and onStop nulls the fields after
    // unregistering, so each start registers exactly one of each.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter(
              "com.mivorio.dev647204.app656641.Radio187116.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction(
          "com.mivorio.dev647204.app656641.Radio187116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction(
          "com.mivorio.dev647204.app656641.Radio187116.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction(
          "com.mivorio.dev647204.app656641.Radio187116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction(
          "com.mivorio.dev647204.app656641.Radio187116.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    // The service may not be connected yet; onServiceConnected calls this again once it is.
    updateNowPlaying();
  }

  /**
   * Refreshes title, time and play/pause only while the service holds this playlist. The title is
   * written only when trackTitleView is null, as after onStop or playTrack. If the service is
   * playing, one progress loop is started: removing before posting keeps it from running twice.
   */
  void updateNowPlaying() {
    if (audioService != null && isCurrentPlaylistPlaying()) {
      if (audioService.isActive()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
            timeCurrentView.postDelayed(progressRunnable, 1000);
          }
        }
      } else {
        // An inactive service shows "0:00", but the button update below still runs.
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Undoes onStart in a fixed order: stop progress polling, save an expandable playlist unless the
   * manager is busy, cancel cache sync, unbind, unregister receivers, drop cached views, end
   * blinking with the time text visible, and hide the spinner.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (seekBar != null) seekBar.removeCallbacks(progressRunnable);
    if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressRunnable);
    // Skipped while the manager saves or expands, so its own write is not overlapped.
    if (playlistExpandable && !Radio187116_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds when either flag is set, since a bind may be requested before it connects.
    if (serviceBound || serviceStarted) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceStarted = false;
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
    trackTitleView = null;
    seekBar = null;
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    if (timeCurrentView != null) {
      timeCurrentView.setVisibility(View.VISIBLE);
    }
    hideRefreshProgress();
  }

  private boolean isWifiOnlyDevice() {
    boolean wifiOnlyDevice;
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // True when there is no telephony manager or the phone type is anything other than
    // PHONE_TYPE_NONE. This result gates the ringtone entry of the context menu and the ringtone
    // path of setTrackAsSound.
    wifiOnlyDevice = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    return wifiOnlyDevice;
  }

  /**
   * Parent activity class names come from a resource array.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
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
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return sParentChecker.isReachable(this, "material");
  }

  /**
   * Applies a toolbar swatch. A background of -1 leaves the controls bar unpainted. The text color
   * goes to applyToolbarTheme, where -1 again means the tint comes from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarTheme(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }
}
