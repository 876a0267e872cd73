/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping the on-screen controls, title and elapsed time in step with that service. The playlist
 * is either built directly from string-array resources or loaded and expanded by
 * Radio187119_PlaylistManager, whose results come back as broadcasts. onStart binds the service
 * and registers the receivers, and onStop undoes both and saves state. Context-menu actions on
 * rows cover sharing, a track-info dialog fed by background lookup tasks, cache downloads, and
 * setting a track as ringtone, notification or alarm sound after a chain of permission checks.
 * Scroll position and shuffle and repeat modes persist in SharedPreferences.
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

public class Radio187119 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Ids for the two managed dialogs. GET_TRACK_INFO_DIALOG is an indeterminate progress dialog
   * whose onPrepareDialog starts the lookup, and SHOW_TRACK_INFO_DIALOG displays the result that
   * showTrackInfo stores in the trackInfo* fields.
   */
  private static final int SHOW_TRACK_INFO_DIALOG = 2;
  private static final int GET_TRACK_INFO_DIALOG = 3;
  /**
   * Keys in the activity's private preferences written by savePlaybackState. Of these, only the
   * index key is read back in this class, by updateTrackList, to restore the scroll position.
   */
  private static final String PREFS_PLAYLIST_INDEX_KEY = "listIndex";
  private static final String PREFS_PLAYLIST_STATE_KEY = "playerState";
  private static final String PREFS_PLAYLIST_TRACK_KEY = "currentTrack";
  // Player type sent to the audio service for this activity.
  private static final int RADIO_PLAYER_TYPE = 3;
  // Context menu group ids.
  private static final int RINGTONE_TYPE_ID = 1;
  /**
   * Each context-menu entry uses one of these as its group id and the playlist row as its item id,
   * and onContextItemSelected switches on the group. onCreateItemContextMenu adds only the
   * ringtone, notification, alarm, share and track-info groups. The remaining groups are handled
   * if they arrive.
   */
  private static final int NOTIFICATION_TYPE_ID = 2;
  private static final int ALARM_TYPE_ID = 3;
  private static final int SHARE_TYPE_ID = 4;
  private static final int TRACK_INFO_ID = 6;
  private static final int DOWNLOAD_TRACK_PLAY_ID = 11;
  private static final int DOWNLOAD_TRACK_ID = 12;
  private static final int STOP_TRACK_ID = 13;
  private static final int PLAY_TRACK_ID = 14;
  private static final int PLAY_ENCLOSURE_ID = 15;
  private static final int PAUSE_TRACK_ID = 16;
  private static final int STOP_ENCLOSURE_ID = 17;
  private static final int REFRESH_TRACK_ID = 18;
  private static final int DELETE_TRACK_ID = 19;
  private static boolean sStartupFlag = true;
  /**
   * Shared by every instance of this activity and consulted only by isParentReachable.
   */
  private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  /**
   * -1 means the theme color has not been resolved yet. onCreate fills it from AppInfo, and the
   * share actions use it when asking for the app name.
   */
  int themeColor = -1;
  /**
   * These carry a ringtone request across asynchronous steps: the rationale dialog, the system
   * permission prompt and the write-settings screen. The type is 1 for ringtone, 2 for
   * notification and 3 for alarm, and the index is the playlist row. -1 in either field means
   * nothing is pending, and every completion or cancellation path resets both to -1.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * True only on a fresh launch, meaning no saved state. Whichever of onServiceConnected or
   * updateTrackList first sees both a playlist and a service may auto-start track 0, and then
   * clears this flag so the autoplay happens once.
   */
  private boolean needsInitialSync;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
   * expandable and is saved across recreation.
   */
  private boolean needRefreshAction;
  private boolean retainingInstance;
  /**
   * Null until the menu is built, or when the refresh item was removed. While it is null,
   * showProgressIndicator only records progressPending.
   */
  private MenuItem refreshMenuItem;
  /**
   * With ringtone, alarm and notification off, only the share entry among these options is added
   * to a row's context menu. The handlers in onContextItemSelected check the same flags again.
   */
  private boolean contextRingtoneEnabled = false;
  private boolean contextAlarmEnabled = false;
  private boolean contextNotificationEnabled = false;
  private boolean contextShareEnabled = true;
  private boolean showShareAction = true;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  /**
   * serviceBindPending is set whenever bindService is called, so onStart does not bind twice.
   * onStop unbinds if either flag is set and then clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindPending = false;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * URI of the last live stream whose info lookup produced no shoutcast data. When the same URI is
   * asked about again, onPrepareDialog skips the network lookup and shows empty info at once. It
   * is saved in the instance state.
   */
  volatile String lastErrorHtml;
  /**
   * These fields back the track-info dialog. They are filled by showTrackInfo, read by
   * onPrepareDialog, and written to the bundle so the dialog can be refilled after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  /**
   * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its scroll
   * offset.
   */
  private View trackInfoView;

  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  /**
   * Only cleared, by cacheServiceConnection on disconnect.
   */
  private CacheHelper cacheWarmupTask;

  /**
   * Last text given to setTrackTitle. It is kept even when the title view is missing, saved in the
   * bundle, and compared against R.string.no_track by the audio receiver.
   */
  private String statusText;
  private boolean blinkOn = false;

  private CacheSyncTask cacheSyncTask;

  /**
   * Both start as a mostly opaque white. applyToolbarColors replaces them once the theme or
   * toolbar swatch is known.
   */
  private int toolbarTextColor = 0xDFFFFFFF;
  private int toolbarAccentColor = 0xDFFFFFFF;
  private int toolbarSwatchColor;

  /**
   * A single reused toast, so a new message replaces the one on screen instead of queueing behind
   * it.
   */
  private Toast toast = null;

  /**
   * The track-info lookup currently running. It is cancelled by the progress dialog's cancel and
   * by onDestroy, and cleared by showTrackInfo when a result arrives.
   */
  TrackInfoTask trackInfoTask;
  private Playlist playlist;
  private boolean playlistExpandable;
  /**
   * Set when progress was requested before the refresh menu item existed. onCreateOptionsMenu
   * replays it once the item is found.
   */
  private boolean progressPending;

  private AudioService audioService;

  /**
   * Created with the activity on the main thread, so runnables posted here touch views and dialogs
   * on the UI thread.
   */
  private final Handler handler = new Handler();

  private int lastRotation = -1;

  /**
   * The item whose info the GET_TRACK_INFO_DIALOG is fetching. It is parcelled into the saved
   * state, so that after recreation onCreate can use a zero max age when it reloads the playlist.
   */
  AudioItem pendingTrackInfoItem;

  /**
   * Each tick flips the elapsed-time view between visible and invisible, which marks a paused
   * track. The tick can stop in the invisible phase, so every caller of blinker.stop() also forces
   * the view back to VISIBLE.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override public void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Builds "title (album, artist, year)" from whichever fields are non-empty, e.g. title "Song",
   * no album, artist "Band" gives "Song (Band)". A shareable URL is appended after a space.
   * Without a title only the URI is used. A non-empty result goes through
   * R.string.listening_to; when nothing was found it stays empty.
   */
  private String getTrackNameForSharing(AudioItem item) {
    String result = "";

    if (item != null) {
      String trackTitle = item.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String trackArtist = item.artist;
        String trackAlbum = item.album;
        String trackYear = item.year;
        boolean showAlbum = (trackAlbum != null && trackAlbum.length() > 0);
        boolean showArtist = (trackArtist != null && trackArtist.length() > 0);
        boolean showYear = (trackYear != null && trackYear.length() > 0);

        result = trackTitle;
        if (showAlbum || showArtist || showYear) {
          result += " (";
          boolean listSeparator = false;
          if (showAlbum) {
            result += trackAlbum;
            listSeparator = true;
          }
          if (showArtist) {
            result += listSeparator ? (", " + trackArtist) : trackArtist;
            listSeparator = true;
          }
          if (showYear) {
            result += listSeparator ? (", " + trackYear) : trackYear;
          }
          result += ")";
        }

        // The URI is added after the parenthesised details only for items that report showsUrl,
        // e.g. "Song (Band) <uri>".
        if (item.showsUrl()) {
          if (result.length() > 0) {
            result += " ";
          }
          result += item.uri;
        }
      }
      else {
        // An untitled item falls back to its bare URI. If there is no URI either, the result stays
        // empty and the callers substitute the app name.
        String trackPath = item.uri;
        if (trackPath != null && trackPath.length() > 0) {
          result = item.uri;
        }
      }
    }

    // The text is wrapped in R.string.listening_to only when something was found, so callers can
    // test for length zero to detect "nothing to share".
    result = result.length() > 0 ? getString(R.string.listening_to, result) : "";

    return result;
  }

  /**
   * Records the pending request and then acts. If storage permission is already granted, it sets
   * the sound at once. Otherwise it asks the system, after a rationale dialog when one is
   * required. requestType doubles as the permission request code, so onRequestPermissionsResult
   * can map codes 1, 2 and 3 back to the three RingtoneManager types.
   */
  private void checkStoragePermission(int requestType, int rowNum) {
    pendingPermissionType = requestType;
    pendingTrackIndex = rowNum;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(
            this.getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                // The request code is the stored pending type. The answer comes back through
                // onRequestPermissionsResult, which reads the pending row again.
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Radio187119.this,
                      new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                      pendingPermissionType);
                  break;
                // Any button other than OK, including Cancel, drops the pending request so a later
                // callback cannot act on it.
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingPermissionType = -1;
                  pendingTrackIndex = -1;
                  break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
              }
            }
        );
      }
      else {
        ActivityCompat.requestPermissions(this,
            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
      }
    }
    else {
      // Here permission is already granted. Example: requestType 3 for row 5 calls
      // setAsRingtone(5, TYPE_ALARM).
      switch (requestType) {
      case 1:
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
      }
      // The request is finished, so clear it. This keeps onActivityResult or a late permission
      // result from repeating it.
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as the
   * age limit. The result arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
   * PLAYLIST_NOT_LOADED, which then starts an expansion. onCreate passes 86400000 ms, one day, and
   * passes 0 when a track-info dialog is being restored.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent msgIntent = new Intent("com.mivorio.dev647204.app656641.Radio187119.PlaylistManager.action.LOAD", null, this, Radio187119_PlaylistManager.class);
    msgIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187119_playlist.json");
    msgIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(msgIntent);
  }

  /**
   * True only for a non-null URI that differs from the last stream whose lookup returned no
   * shoutcast data. A null URI therefore never triggers a network lookup.
   */
  private boolean isNewErrorHtml(String uri) {
    return uri != null && !uri.equals(lastErrorHtml);
  }

  /**
   * Completion callback for every track-info lookup. It clears the task and pending item first, so
   * a cancel or a restore no longer refers to a finished lookup. The dialog work is posted to the
   * handler, where it removes the progress dialog, fills the trackInfo* fields and shows the
   * result dialog.
   */
  void showTrackInfo(AudioItem item, ShoutcastInfo trackInfo) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (handler != null) {
      final AudioItem fItem = item;
      final ShoutcastInfo fShoutcastTrackInfo = trackInfo;
      handler.post(new Runnable() {
        @Override public void run() {
          removeDialog(GET_TRACK_INFO_DIALOG);

          String newLine = System.getProperty("line.separator");
          String shoutcastText = "";
          // With real shoutcast data, the song title is appended under the item title after a
          // blank line. Status, listener counts and bitrate then form the shoutcast section, one
          // value per line.
          if (fShoutcastTrackInfo != null && fShoutcastTrackInfo != ShoutcastInfo.empty()) {
            if (fShoutcastTrackInfo.getSongTitle().length() > 0) {
              trackInfoTitle = fItem.title + newLine + newLine + fShoutcastTrackInfo.getSongTitle();
            }
            else {
              trackInfoTitle = fItem.title;
            }
            // A non-zero status is shown as online, and zero as offline.
            shoutcastText = ((fShoutcastTrackInfo.status != 0)
                ? getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline)) + newLine;
            shoutcastText += getString(R.string.metadata_current_listeners, fShoutcastTrackInfo.currentListeners, fShoutcastTrackInfo.uniqueListeners) + newLine;
            shoutcastText += getString(R.string.metadata_peak_listeners, fShoutcastTrackInfo.peakListeners) + newLine;
            shoutcastText += getString(R.string.metadata_max_listeners, fShoutcastTrackInfo.maxListeners) + newLine;
            shoutcastText += getString(R.string.metadata_bitrate, fShoutcastTrackInfo.bitrate);
          }
          else {
            trackInfoTitle = fItem.title;
          }
          // Artist, album and year are always emptied here, so onPrepareDialog hides those rows
          // for info shown by this method.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoShoutcast = shoutcastText;
          trackInfoDescription = fItem.description;
          // A freshly fetched dialog starts at the top. A non-zero offset comes only from state
          // saved across recreation.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(SHOW_TRACK_INFO_DIALOG);
          // Remembering a stream that returned no data lets the next request for the same URI skip
          // the lookup and show empty info directly.
          if ((fShoutcastTrackInfo == null || fShoutcastTrackInfo == ShoutcastInfo.empty()) && isNewErrorHtml(fItem.uri)) {
            lastErrorHtml = fItem.uri;
          }
        }
      });
    }
  }

  /**
   * Applies the mode both to this activity's playlist and to the service's playlist, which may be
   * separate objects, and stores it under PLAYLIST_MODE in the shared AudioActivity preferences.
   * getPlaylistMode later reads the mode from the playlist objects, not from those preferences. A
   * null or empty message shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Updates the service and the local playlist and persists the mode under REPEAT_MODE. A later
   * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast resets the local playlist to getRepeatMode(),
   * which is OFF.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * One listener serves both buttons, so callers must switch on `which`. Dismissing with back or
   * an outside touch goes only to the cancel listener, and callers use that to clear pending
   * state.
   */
  private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener confirmListener,
                                 DialogInterface.OnCancelListener confirmCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(confirmMessage)
        .setPositiveButton(android.R.string.ok, confirmListener)
        .setNegativeButton(android.R.string.cancel, confirmListener)
        .setOnCancelListener(confirmCancelListener)
        .create()
        .show();
  }

  /**
   * The pause button is shown, and play hidden, only while the service is playing this activity's
   * playlist. Otherwise play is shown. The buttons are looked up lazily because onStop and view
   * recreation can leave these fields stale or null.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showingStop = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showingStop) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showingStop) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Before API 23 the write-settings permission is granted at install time, so true is returned.
   * On API 23 and later the user must enable it on a system screen.
   */
  private boolean canWriteSettings() {
    boolean result = (Build.VERSION.SDK_INT >= 23)
        ? Settings.System.canWrite(this)
        : true;
    return result;
  }

  /**
   * Stores the pending request and, on OK, opens the system write-settings screen for this
   * package. The return arrives in onActivityResult with request code 50, which resumes the chain
   * through checkStoragePermission.
   */
  private void requestWriteSettingsPermission(int requestType, int rowNum) {
    pendingPermissionType = requestType;
    pendingTrackIndex = rowNum;

    showConfirmDialog(
        this.getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
              startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionType = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  /**
   * A missing TelephonyManager counts as having a radio. Only a device reporting PHONE_TYPE_NONE
   * returns false, and that blocks the ringtone option.
   */
  private boolean hasPhoneRadio() {
    TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telMgr == null || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }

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
   * textColor -1 means the toolbar text color is derived from the theme. If the theme has no
   * toolbar style, the earlier value is kept. The text color is then applied as an SRC_IN tint to
   * the play, pause and stop icons and to the title and time text.
   */
  private void applyToolbarColors(int textColor) {
    if (textColor == -1) {
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        toolbarTextColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, themeId));
      }
    }
    else {
      toolbarTextColor = textColor;
    }
    toolbarAccentColor = toolbarTextColor;
    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      toolbarAccentColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, themeId), toolbarTextColor);
    }

    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(toolbarTextColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(toolbarTextColor);
    }
    view = (ImageView) findViewById(R.id.stop);
    if (view != null) {
      view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * A bgColor of -1 leaves the controls background unchanged, but the text color is still applied.
   */
  @Override
  protected void onToolbarSwatchReady(int bgColor, int textColor) {
    if (bgColor != -1) {
      toolbarSwatchColor = bgColor;
      LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
      if (view != null) {
        view.setBackgroundColor(toolbarSwatchColor);
      }
    }
    applyToolbarColors(textColor);
  }

  /**
   * Sets the current index before handing the playlist to the service, so the service already
   * points at the chosen track. The index is also passed in the TRACK_INDEX extra. Nothing happens
   * when the adapter has no item at that index or no service reference exists yet. Clearing
   * trackTitleView makes the next refreshPlaybackUi fetch the title from the service, because it
   * only sets the title when that field is null.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem trackItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
    if (trackItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = RADIO_PLAYER_TYPE;
        audioService.setCachingEnabled(false);

        Intent commandIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        commandIntent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", index);
        startService(commandIntent);
        trackTitleView = null;

        // A service reference can outlive the binding, for example after onServiceDisconnected or
        // onStop. In that case it rebinds, and the UI refresh then happens in onServiceConnected.
        if (!serviceBound) {
          serviceBindPending = true;
          bindService(commandIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          refreshPlaybackUi();
        }
      }
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * statusText is updated even if the view cannot be found, so the text survives into the saved
   * state.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Throws for anything other than the three RingtoneManager types, so it must only be given
   * values from the permission flow.
   */
  private String ringtoneTypeName(int type) {
    String typeStr;
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      typeStr = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      typeStr = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      typeStr = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeStr;
  }

  /**
   * Checks in order: external storage is mounted, a playlist exists, the row is valid, the track
   * is not a live stream, and (for the ringtone type only) the device has a phone radio. The first
   * failing check shows a long toast. On success the item, the playlist folder and the type are
   * handed to SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
   */
  private void setAsRingtone(int row, int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(row) ? playlist.getItem(row) : null;
        if (item != null) {
          if (!item.trackType.isLiveStream()) {
            if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {
              Intent commandIntent = new Intent(this, SetRingtoneService.class);
              commandIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
              commandIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              commandIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", type);
              startService(commandIntent);
            }
            else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Polls the service for the position once a second. It reposts itself only while isPlaying is
   * true, so the chain ends on its own after a pause or stop. A position of -1 means none is
   * known, and it is shown as "0:00". The repost goes on the seek bar when one exists and
   * otherwise on the time view, which is where onStop removes it from.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int n = audioService.getPosition();
          if (n != -1) {
            seekBar.setProgress(n);
            setCurrentTimeText(TimeFormatter.format(n));
          } else {
            seekBar.setProgress(n);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int n1 = audioService.getPosition();
          if (n1 != -1) {
            setCurrentTimeText(TimeFormatter.format(n1));
          } else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Does nothing unless the service holds this activity's playlist. The title is fetched only when
   * trackTitleView is null, which playTrack and onStop arrange. Any queued updater is removed
   * before posting a new one, so repeated refreshes do not stack several one-second chains.
   */
  void refreshPlaybackUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int iTime = audioService.getPosition();
        if (iTime != -1) {
          setCurrentTimeText(TimeFormatter.format(iTime));
        }
        else {
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Transport controls and mode indicators. Play sends the playlist's current index, or 0 without
   * a playlist, together with the radio player type.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = RADIO_PLAYER_TYPE;

          Intent commandIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          commandIntent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          commandIntent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
          startService(commandIntent);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent commandIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(commandIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent commandIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(commandIntent);
        }
      } else if (id == R.id.prev) {
        // While the service plays this playlist, previous and next go to the service. Otherwise
        // only the local selection moves and the list is redrawn to show it. isPlayingThisPlaylist
        // also guarantees audioService is non-null here.
        if (isPlayingThisPlaylist()) {
          Intent commandIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(commandIntent);
        } else {
          if (playlist != null) {
            playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent commandIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(commandIntent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE. Any other mode counts as not sequential and
        // switches to SEQUENTIAL.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing playlist or
        // repeat mode counts as OFF, so the first tap gives ONE_TRACK.
        switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

  /**
   * Uses Playlist.matches rather than identity, and says nothing about whether audio is actually
   * playing. It is false when either side is missing.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Always OFF. The playlist receiver uses it, so every freshly loaded or expanded playlist starts
   * with repeat off.
   */
  private static Playlist.RepeatMode getRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  // Hands the given playlist to the audio service, keeping the service's current track where possible.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // If the service already holds an equal copy of the current playlist, the index step is
    // skipped and only the state is copied. If the service holds a different, non-matching
    // playlist, the method returns without handing anything over. Otherwise the service's current
    // item is looked up in the new list, first by item and then by URI. Example: the service is on
    // an item that is at index 2 in the new list, so index 2 becomes current.
    if (audioService != null && newPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.prepare();
        if (!serviceList.isEqualTo(playlist)) {
          if (!serviceList.matches(newPlaylist)) {
            return;
          }
          int serviceTrackIndex = serviceList.getCurrentIndex();
          if (serviceTrackIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
            AudioItem audioTrack = audioService.getCurrentItem();
            if (audioTrack != null) {
              serviceTrackIndex = newPlaylist.indexOf(audioTrack);
              if (serviceTrackIndex == -1) {
                serviceTrackIndex = newPlaylist.indexOfUri(audioTrack.uri);
              }
            }
            else {
              serviceTrackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(serviceTrackIndex)) {
            newPlaylist.setCurrentIndex(serviceTrackIndex);
          }
        }
        // The playback state is copied from the service, so savePlaybackState records the real
        // state for the new list.
        newPlaylist.state = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = RADIO_PLAYER_TYPE;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Every broadcast is ignored unless the service holds this activity's playlist, so playback
   * started from elsewhere does not change these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (isPlayingThisPlaylist()) {
        if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
          String stateStr = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
          intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
          // isName filters unknown state names first, because enum valueOf would throw
          // IllegalArgumentException on them.
          if (!AudioService.PlaybackState.isName(stateStr)) return;
          switch (AudioService.PlaybackState.valueOf(stateStr)) {
          // A new track is starting. It shows its title, the pause button and a steady time view
          // reset to "0:00".
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // The seek bar is looked up here if needed so its progress resets to zero. The title is
          // cleared unless it already shows the "no track" text, which is kept.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          // A paused track blinks its elapsed time until another state stops the blinker.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          default:
            break;
          }
          // Rows show the playback state, so the whole list is redrawn after every state change.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
          // The broadcast position updates the seek bar when one exists, and always updates the
          // elapsed-time text.
          int pos;
          if (seekBar != null) {
            pos = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            pos = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
            setCurrentTimeText(TimeFormatter.format(pos));
          }
        } else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // Null or empty text becomes the "no track" message. Non-empty text that arrives after
          // the service has stopped is blanked, unless the title currently shows "no track".
          String textStr = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
          if (textStr != null && textStr.length() != 0) {
            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
              textStr = "";
            }
          } else {
            textStr = getString(R.string.no_track);
          }
          setTrackTitle(textStr);
        } else if ("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
          // Errors replace the title text. A missing message leaves the title unchanged.
          String errorMessage = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Receives the playlist manager's results. A loaded or expanded playlist is taken from the
   * manager's static current playlist, not from the intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev647204.app656641.Radio187119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before `playlist` is replaced, so it compares the service against the previous
        // list. It is true when the service has no playlist at all, and false without a service.
        boolean isPlaybackPlaylist = (audioService != null) ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)) : false;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Must be read before the assignment below, because getPlaylistMode takes the shuffle mode
        // from the existing playlist and this carries it over to the loaded one.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio187119_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateTrackList();
          // A freshly loaded list is saved straight back through the manager. The expanded branch
          // below does not save, because expandPlaylist already asks the manager to save after
          // expanding.
          savePlaylist();
          if (isPlaybackPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev647204.app656641.Radio187119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing saved could be loaded, so the list is rebuilt from the resources. The answer
        // comes back as PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("com.mivorio.dev647204.app656641.Radio187119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isPlaybackPlaylist = (audioService != null) ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)) : false;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio187119_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateTrackList();
          if (isPlaybackPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;
          }
        }
        // Progress is hidden even when the manager returned no playlist.
        hideProgressIndicator();
      } else if ("com.mivorio.dev647204.app656641.Radio187119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev647204.app656641.Radio187119.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // Enum valueOf throws on an unknown status string. Only a failed expansion is acted on,
          // by ending the progress indicator.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
          case ERROR_EXPANDING:
            hideProgressIndicator();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * On connect it refreshes the UI, and restarts the blinker for a paused track. It then
   * reconciles playlists. If the service holds a non-empty matching list, that instance replaces
   * ours and goes to the adapter, so both share one object and its current index. If the service
   * list is null or empty, ours is handed over. A non-empty list that does not match is left
   * alone.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName componentName, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;

      // Force a refresh of the UI on startup
      refreshPlaybackUi();

      if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean hasPlaylistLoaded = servicePlaylist != null && servicePlaylist.size() != 0;
        if (hasPlaylistLoaded) {
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = RADIO_PLAYER_TYPE;
            audioService.setCachingEnabled(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = RADIO_PLAYER_TYPE;
          audioService.setCachingEnabled(false);
        }

        // The initial sync may run here or in updateTrackList, whichever first sees both playlist
        // and service. Track 0 autoplays when the service is stopped, or when it is paused on
        // another playlist. The flag is then cleared.
        if (needsInitialSync) {
          boolean isPlaybackPlaylist = playlist.matches(audioService.getPlaylist());
          if (audioService.isStopped()
              || (audioService.isPaused() && !isPlaybackPlaylist)) {
            playTrack(0);
          }
          needsInitialSync = false;
        }
      }
    }

    // Only the bound flag changes. audioService keeps its last reference, which playTrack uses to
    // decide to rebind.
    @Override public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    // The cache file is opened as soon as the binding arrives, before any cache call uses the
    // service.
    @Override public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.openCache("Radio187119_cache.dat");
    }

    @Override public void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      cacheWarmupTask = null;
    }
  };

  /**
   * Request code 50 is the return from the write-settings screen opened by
   * requestWriteSettingsPermission. If the permission is now granted, the pending request
   * continues to the storage check, which may prompt again. If it is still denied, the request is
   * dropped.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
          checkStoragePermission(pendingPermissionType, pendingTrackIndex);
        }
      }
      else {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Radio187119_activity_title);

    View view;

    // The controls layout is inflated into the stub. With NO_ID as the inflated id, the inflated
    // root keeps the id from its own layout instead of taking the stub's.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      // Inflate the ViewStub.
      view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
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

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = AppInfo.getThemeColor(this);
    }

    boolean delayPlaylistRefresh = false;
    // Restoring track-info state means a lookup or dialog was in progress. That makes the playlist
    // load below use a zero max age instead of one day.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastErrorHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      delayPlaylistRefresh = (pendingTrackInfoItem != null) || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
    }

    // Only a fresh launch may autoplay. A recreated activity keeps whatever the service is doing.
    needsInitialSync = savedInstanceState == null;

    // When the manager is idle, an expandable playlist is loaded, and expanded only if loading
    // fails. Otherwise the playlist is built synchronously from the four resource arrays. Example:
    // a fresh start with no dialog loads with an 86400000 ms limit, and a restored dialog loads
    // with 0.
    if (!Radio187119_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio187119_track_types,
          R.array.Radio187119_track_files);
      if (playlistExpandable) {
        // Load the saved playlist; it gets expanded if it cannot be loaded.
        needRefreshAction = true;
        loadPlaylist(((!showingTrackInfo && !delayPlaylistRefresh) ? 86400000L : 0L));
      }
      else {
        // Build the playlist directly from the track resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio187119/radio_playlist_656641_647204_187119";
        Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
            R.array.Radio187119_track_files, R.array.Radio187119_track_titles,
            R.array.Radio187119_track_descriptions, R.array.Radio187119_track_types);
        trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        trackBuilder.shuffleMode = getPlaylistMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.ownerClassName = getClass().getName();
        playlist = trackBuilder.build();
        updateTrackList();
      }
    }
    else {
      // The playlist is loading and might be expanding as well.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio187119_track_types,
            R.array.Radio187119_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio187119_PlaylistManager.isExpanding(this)) {
        // The progress is usually deferred through progressPending, because the options menu does
        // not exist yet at this point.
        showProgressIndicator();
      }
    }

    // The volume keys then adjust the music stream even while nothing is playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    final Display d = w.getDefaultDisplay();
    if (d != null) {
      lastRotation = d.getRotation();
    }

    applyToolbarColors(-1);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // Share is pinned to the action bar with an icon while showShareAction is true. Otherwise the
    // share item is removed.
    if (showShareAction) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists. A progress request made before the
    // menu existed is applied now that the item can be found.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showProgressIndicator();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    boolean result = false;
    switch (item.getItemId()) {
    // Prefers the service's now-playing text, which is skipped when it is the "no track" text,
    // followed by the stream URI when the item showsUrl. Without a current service track it
    // describes the playlist's current item. If both give nothing, the app name is used. Example:
    // now-playing "Song" and a URL item give listening_to("Song") + " " + uri.
    case R.id.share: {
      String trackNameForSharing = "";
      if (audioService != null && audioService.hasCurrentTrack()) {
        String trackName = audioService.getNowPlayingText();
        if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
          trackNameForSharing = getString(R.string.listening_to, trackName);
        }
        AudioItem shoutcastItem = audioService.getCurrentItem();
        if (shoutcastItem != null && shoutcastItem.showsUrl()) {
          if (trackNameForSharing.length() > 0) {
            trackNameForSharing += " ";
          }
          trackNameForSharing += shoutcastItem.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1) {
        trackNameForSharing = getTrackNameForSharing(playlist.getCurrentItem());
      }
      if (trackNameForSharing.length() == 0) {
        String appName = AppInfo.getAppName(this, themeColor);
        trackNameForSharing = getString(R.string.listening_to, appName);
      }
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, trackNameForSharing);
      startActivity(sendIntent);

      result = true;
      break;
    }
    case R.id.stop:
      if (audioService != null) {
        Intent commandIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(commandIntent);
      }
      result = true;
      break;
    // The scroll position and state are saved before the expansion replaces the playlist.
    case R.id.refresh:
      savePlaybackState();
      expandPlaylist();
      result = true;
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
        result = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        result = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        result = true;
      }
      break;
    // Always reports that there is no current track, whether or not one is playing.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track,
          Toast.LENGTH_LONG).show();
      result = true;
      break;
    default:
      break;
    }

    return result || super.onOptionsItemSelected(item);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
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
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * The item id of every entry is the row, and onContextItemSelected reads it back as the playlist
   * index. Invalid rows get no entries. A null item gets a generic header and no track-info entry.
   * Ringtone is also hidden on devices without a phone radio.
   */
  @Override public final void onCreateItemContextMenu(ContextMenu menu, int row) {
    if (playlist != null && playlist.isValidIndex(row)) {
      AudioItem item = playlist.getItem(row);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(TRACK_INFO_ID, row, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (contextRingtoneEnabled && hasPhoneRadio()) {
        menu.add(RINGTONE_TYPE_ID, row, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (contextNotificationEnabled) {
        menu.add(NOTIFICATION_TYPE_ID, row, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (contextAlarmEnabled) {
        menu.add(ALARM_TYPE_ID, row, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (contextShareEnabled) {
        menu.add(SHARE_TYPE_ID, row, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1, 2 and 3 are the request types used by checkStoragePermission. The length check
    // covers an empty result array, which leaves the request undone. Every outcome, including
    // unknown codes passed to super, clears the pending request.
    switch (requestCode) {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * n is the playlist row stored as the item id. For the sound types the write-settings permission
   * is checked first and storage second. Example: alarm on row 5 with settings writable calls
   * checkStoragePermission(3, 5), which sets the alarm at once if storage is granted.
   */
  @Override public boolean onContextItemSelected(MenuItem item) {
    final int n = item.getItemId();
    boolean result;
    if (n != -1) {
      switch (item.getGroupId()) {
      case RINGTONE_TYPE_ID:
        if (contextRingtoneEnabled) {
          if (canWriteSettings()) {
            checkStoragePermission(1, n);
          }
          else {
            requestWriteSettingsPermission(1, n);
          }
        }
        break;
      case NOTIFICATION_TYPE_ID:
        if (contextNotificationEnabled) {
          if (canWriteSettings()) {
            checkStoragePermission(2, n);
          }
          else {
            requestWriteSettingsPermission(2, n);
          }
        }
        break;
      case ALARM_TYPE_ID:
        if (contextAlarmEnabled) {
          if (canWriteSettings()) {
            checkStoragePermission(3, n);
          }
          else {
            requestWriteSettingsPermission(3, n);
          }
        }
        break;
      case SHARE_TYPE_ID:
        // Shares the selected row's description through getTrackNameForSharing, falling back to
        // the app name. A missing item or playlist shows a toast and starts no chooser.
        if (contextShareEnabled) {
          Intent sendIntent = null;
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(n);
            if (selectedItem != null) {
              String trackNameForSharing = getTrackNameForSharing(selectedItem);
              if (trackNameForSharing.length() == 0) {
                String appName = AppInfo.getAppName(this, themeColor);
                trackNameForSharing = getString(R.string.listening_to, appName);
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, trackNameForSharing);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        break;
      // Stores the item and shows the progress dialog. The lookup itself starts in
      // onPrepareDialog, which reads pendingTrackInfoItem.
      case TRACK_INFO_ID: {
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(n);
          if (trackItem != null) {
            trackItem.trackType.isLiveStream();
            pendingTrackInfoItem = trackItem;
            showDialog(GET_TRACK_INFO_DIALOG);
          }
        }
        break;
      }
      // Only downloadable, non-live items are fetched. The bound cache service is called directly
      // when available. Otherwise a DOWNLOAD intent starts it, with AUTOPLAY true here and false
      // for the plain download below.
      case DOWNLOAD_TRACK_PLAY_ID: {
        AudioItem audioItem = (playlist != null) ? playlist.getItem(n) : null;
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
          if (audioCacheService != null) {
            audioCacheService.download(audioItem.uri, false, true);
          }
          else {
            // Tell the cache engine that it should play if it downloads okay.
            Intent downloadIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
            startService(downloadIntent);
          }
        }
        break;
      }
      case DOWNLOAD_TRACK_ID: {
        AudioItem audioItem = (playlist != null) ? playlist.getItem(n) : null;
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
          if (audioCacheService != null) {
            audioCacheService.download(audioItem.uri, false, false);
          }
          else {
            Intent downloadIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
        break;
      }
      // Cancelling needs the bound cache service. Without it this does nothing.
      case STOP_TRACK_ID:
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(n);
          if (audioItem != null) {
            audioCacheService.cancel(audioItem.uri);
          }
        }
        break;
      case PLAY_TRACK_ID:
        playTrack(n);
        break;
      case PLAY_ENCLOSURE_ID:
        playTrack(n);
        break;
      // Pause and stop act only when the row is the current track of the playlist the service
      // holds.
      case PAUSE_TRACK_ID:
        if (audioService != null && playlist != null) {
          boolean playingThis = playlist.matches(audioService.getPlaylist());
          if (playingThis && playlist.isCurrentIndex(n)) {
            audioService.playerType = RADIO_PLAYER_TYPE;
            audioService.setCachingEnabled(false);
            Intent commandIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(commandIntent);
          }
        }
        break;
      case STOP_ENCLOSURE_ID:
        if (audioService != null && playlist != null) {
          boolean playingThis = playlist.matches(audioService.getPlaylist());
          if (playingThis && playlist.isCurrentIndex(n)) {
            audioService.playerType = RADIO_PLAYER_TYPE;
            audioService.setCachingEnabled(false);
            Intent commandIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(commandIntent);
          }
        }
        break;
      // For the track currently playing, the player is released and its cache progress reset to
      // zero. For any other row only the progress is reset, which needs the bound cache service.
      // The list is redrawn only if something changed.
      case REFRESH_TRACK_ID:
        if (audioService != null && playlist != null) {
          boolean cacheUpdated = false;
          boolean playingThis = playlist.matches(audioService.getPlaylist());
          if (playingThis && playlist.isCurrentIndex(n)) {
            audioService.playerType = RADIO_PLAYER_TYPE;
            audioService.setCachingEnabled(false);
            audioService.releasePlayer();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(n), 0);
            }
            cacheUpdated = true;
          }
          else {
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(n), 0);
              cacheUpdated = true;
            }
          }
          if (cacheUpdated) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // A bound cache service is called directly. Otherwise a DELETE intent starts the service
      // with the item's URI.
      case DELETE_TRACK_ID:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(n);
          if (trackItem != null) {
            if (audioCacheService != null) {
              // Called directly if already bound to the cache service.
              audioCacheService.delete(trackItem.uri);
            }
            else {
              Intent downloadIntent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", trackItem.uri);
              startService(downloadIntent);
            }
          }
        }
        break;
      // Unknown groups return super's answer directly instead of reporting them as handled.
      default:
        return super.onContextItemSelected(item);
      }
      result = true;
    }
    else {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  /**
   * Negative indexes are ignored, so a click without a valid position starts nothing.
   */
  @Override public final void onItemClick(int index) {
    if (index >= 0) {
      playTrack(index);
    }
  }

  /**
   * The lookup is cancelled so its callback does not show a dialog on a destroyed activity.
   * Unbinding already happened in onStop, so the service reference is simply dropped.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The scroll position and playback state are saved on every pause, so the list reopens where
    // it was left.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);

    // The pending item is written only when a lookup is in progress. The scroll offset is read
    // from the live dialog only while it is showing, so otherwise onCreate restores it as 0.
    if (pendingTrackInfoItem != null) {
      state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    state.putString("LastBad7Html", lastErrorHtml);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View view = trackInfoView.findViewById(R.id.scrollview);
        if (view != null) {
          trackInfoScrollY = view.getScrollY();
          state.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);

    state.putBoolean("StartProgressWhenActionReady", progressPending);
    state.putBoolean("NeedRefreshAction", needRefreshAction);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
  }

  /**
   * Binds with the START action unless a bind is already active or pending. Each receiver is
   * created and registered only if its field is null, and onStop unregisters it and nulls the
   * field, so registrations never double up. The final refresh acts only if a service reference
   * survives from earlier.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayMode(this);
    if (!serviceBound && !serviceBindPending) {
      serviceBindPending = true;
      Intent serviceIntent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
      bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187119.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev647204.app656641.Radio187119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev647204.app656641.Radio187119.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev647204.app656641.Radio187119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev647204.app656641.Radio187119.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    // The order matters: callbacks and the blinker stop first and the time view is made visible,
    // then the playlist is saved unless the manager is already saving. After that the service is
    // unbound and the receivers unregistered. Nulling the cached views makes the next refresh
    // re-read the title from the service.
    super.onStop();
    if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
    if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
    if (blinker != null) blinker.stop();
    if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
    if (playlistExpandable && !Radio187119_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || serviceBindPending) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindPending = false;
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
    hideProgressIndicator();
  }

  @Override
  protected void onRestart() {
    // Returning to an expandable playlist resumes from the manager's last status. EXPANDED expands
    // again, and SAVED reloads the file with a one-day age limit. Any other status does nothing
    // here.
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio187119_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Seeds the manager's static current playlist with an empty list carrying this activity's path,
   * modes and owner, then passes the four resource array ids. The manager is asked to save after
   * expanding. Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
   * arrives.
   */
  private void expandPlaylist() {
    Intent msgIntent = new Intent("com.mivorio.dev647204.app656641.Radio187119.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio187119_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Radio187119/radio_playlist_656641_647204_187119";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio187119_PlaylistManager.setCurrentPlaylist(builder.build());
    msgIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187119_track_files);
    msgIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187119_track_titles);
    msgIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187119_track_descriptions);
    msgIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187119_track_types);
    msgIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187119_playlist.json");
    msgIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(msgIntent);
    showProgressIndicator();
  }

  /**
   * The first call creates the adapter with this activity as click and context-menu listener, and
   * later calls only swap in the new playlist. The list then scrolls to the saved first row, 0 by
   * default, and the one-time autoplay check from onServiceConnected runs if that has not already
   * happened.
   */
  void updateTrackList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
            playlist, R.layout.audio_list_row_radio187119);
        recyclerView.setAdapter(adapter);
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int index = prefs.getInt(PREFS_PLAYLIST_INDEX_KEY, 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      if (needsInitialSync && playlist != null && audioService != null) {
        boolean isPlaybackPlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !isPlaybackPlaylist)) {
          playTrack(0);
        }
        needsInitialSync = false;
      }
    }
  }

  /**
   * Takes the mode from the local playlist first, then from the service, and falls back to
   * SEQUENTIAL when neither exists.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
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
   * Stores the first fully visible row, with -1 (no fully visible row) stored as 0. It also stores
   * the playlist's state name and current index. Example: rows 3 to 9 fully visible stores 3.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      index = (index != -1) ? index : 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(PREFS_PLAYLIST_INDEX_KEY, index);
          if (playlist != null) {
            editor.putString(PREFS_PLAYLIST_STATE_KEY, playlist.state.name());
            editor.putInt(PREFS_PLAYLIST_TRACK_KEY, playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * The playlist itself reaches the manager through its static current playlist, which must be set
   * before the SAVE intent is sent. The intent carries only the file name.
   */
  private void savePlaylist() {
    Intent msgIntent = new Intent("com.mivorio.dev647204.app656641.Radio187119.PlaylistManager.action.SAVE", null, this, Radio187119_PlaylistManager.class);
    msgIntent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187119_playlist.json");
    Radio187119_PlaylistManager.setCurrentPlaylist(playlist);
    startService(msgIntent);
  }

  @Override
  protected boolean isParentReachable() {
    return sParentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Runs on every showDialog call, so each request refills the view or restarts the lookup.
   */
  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
    case SHOW_TRACK_INFO_DIALOG:
      // Each optional field shows its heading, divider and text when non-empty, and hides all
      // three otherwise. An empty title shows the "no title" text instead.
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView infoTextView;
          infoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (infoTextView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              infoTextView.setText(trackInfoTitle);
            } else {
              infoTextView.setText(this.getString(R.string.track_has_no_title));
            }
          }
          View viewArtistHeader = trackInfoView.findViewById(R.id.artist_heading);
          View viewArtistLine = trackInfoView.findViewById(R.id.artist_line);
          infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (viewArtistHeader != null) {
              viewArtistHeader.setVisibility(View.VISIBLE);
            }
            if (viewArtistLine != null) {
              viewArtistLine.setVisibility(View.VISIBLE);
            }
            if (infoTextView != null) {
              infoTextView.setText(trackInfoArtist);
              infoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (viewArtistHeader != null) {
              viewArtistHeader.setVisibility(View.GONE);
            }
            if (viewArtistLine != null) {
              viewArtistLine.setVisibility(View.GONE);
            }
            if (infoTextView != null) {
              infoTextView.setVisibility(View.GONE);
            }
          }

          View viewAlbumHeader = trackInfoView.findViewById(R.id.album_heading);
          View viewAlbumLine = trackInfoView.findViewById(R.id.album_line);
          infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (viewAlbumHeader != null) {
              viewAlbumHeader.setVisibility(View.VISIBLE);
            }
            if (viewAlbumLine != null) {
              viewAlbumLine.setVisibility(View.VISIBLE);
            }
            if (infoTextView != null) {
              infoTextView.setText(trackInfoAlbum);
              infoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (viewAlbumHeader != null) {
              viewAlbumHeader.setVisibility(View.GONE);
            }
            if (viewAlbumLine != null) {
              viewAlbumLine.setVisibility(View.GONE);
            }
            if (infoTextView != null) {
              infoTextView.setVisibility(View.GONE);
            }
          }

          View yearHeader = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeader != null) {
              yearHeader.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (infoTextView != null) {
              infoTextView.setText(trackInfoYear);
              infoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeader != null) {
              yearHeader.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (infoTextView != null) {
              infoTextView.setVisibility(View.GONE);
            }
          }

          View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeader != null) {
              shoutcastHeader.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (infoTextView != null) {
              infoTextView.setText(trackInfoShoutcast);
              infoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeader != null) {
              shoutcastHeader.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (infoTextView != null) {
              infoTextView.setVisibility(View.GONE);
            }
          }

          View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeader != null) {
              descriptionHeader.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (infoTextView != null) {
              infoTextView.setText(trackInfoDescription);
              infoTextView.setVisibility(View.VISIBLE);

              // The saved offset is applied in a posted runnable, after the newly filled text has
              // been laid out. It is only applied when a description is present.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeader != null) {
              descriptionHeader.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (infoTextView != null) {
              infoTextView.setVisibility(View.GONE);
            }
          }
        }
      }
      break;
    case GET_TRACK_INFO_DIALOG:
      final AudioItem infoItem = pendingTrackInfoItem;
      if (infoItem != null) {
        // For a live stream with a new URI, the remote lookup runs. If the URI is the last one
        // that returned nothing, empty info is shown at once without a request.
        if (infoItem.trackType.isLiveStream()) {
          if (isNewErrorHtml(infoItem.uri)) {
            pendingTrackInfoItem = infoItem;
            TrackInfoTaskCallback infoListener = new TrackInfoTaskCallback() {
              @Override public void onTrackInfo(ShoutcastInfo info) {
                showTrackInfo(infoItem, info);
              }
            };
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoListener);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[]{infoItem.uri});
          }
          else {
            showTrackInfo(infoItem, ShoutcastInfo.empty());
          }
        }
        else {
          pendingTrackInfoItem = infoItem;
          TrackInfoTaskCallback infoListener = new TrackInfoTaskCallback() {
            @Override public void onTrackInfo(ShoutcastInfo info) {
              showTrackInfo(infoItem, info);
            }
          };
          // Asset tracks are opened relative to the playlist folder. Example: folder "a" and URI
          // "b.mp3" open "a/b.mp3". With no folder the URI is used alone. Other tracks go to the
          // remote lookup.
          if (infoItem.isAsset()) {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
            trackInfoTask = assetTask;
            try {
              String pathOnly = infoItem.uri;
              String pathToFile = playlist != null ? playlist.folder : null;
              if (pathToFile != null && !"".equals(pathToFile)) {
                pathToFile = pathToFile + "/" + pathOnly;
              }
              else {
                pathToFile = pathOnly;
              }
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathToFile)});
            } catch (IOException ex) {
              ex.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override public void run() {
                    Toast.makeText(Radio187119.this, getString(R.string.audio_track_file_is_missing,
                        "\"" + infoItem.uri + "\""), Toast.LENGTH_LONG).show();
                    removeDialog(GET_TRACK_INFO_DIALOG);
                  }
                });
              }
            }
          }
          else {
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoListener);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[]{infoItem.uri});
          }
        }
      }
      else {
        // Without an item there is nothing to fetch, so the error is reported and the progress
        // dialog removed.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override public void run() {
              Toast.makeText(Radio187119.this, R.string.error_getting_track_info,
                  Toast.LENGTH_LONG).show();
              removeDialog(GET_TRACK_INFO_DIALOG);
            }
          });
        }
      }
      break;
    default:
      break;
    }
  }

  @Override protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    // The inflated view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState. OK
    // and cancel both clear showingTrackInfo, so the dialog is not restored afterwards.
    case SHOW_TRACK_INFO_DIALOG:
      trackInfoView = LayoutInflater.from(Radio187119.this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(Radio187119.this)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
              showingTrackInfo = false;
            }
          })
          .create();
      break;
    case GET_TRACK_INFO_DIALOG:
      ProgressDialog pd = new ProgressDialog(Radio187119.this);
      pd.setMessage(this.getString(R.string.getting_track_info));
      pd.setIndeterminate(true);
      // Cancelling the progress dialog also cancels the lookup, so its result never opens the info
      // dialog. Removing the dialog makes the next request build a fresh one.
      pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            removeDialog(GET_TRACK_INFO_DIALOG);
          }
        }
      });
      return pd;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when the activity is recreated for a configuration change, and cleared again in onPause.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Swaps the refresh item for a spinner. Without the item it only records progressPending, which
   * onCreateOptionsMenu applies later.
   */
  private void showProgressIndicator() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    }
    else {
      progressPending = true;
    }
  }

  /**
   * Always clears progressPending, so a request recorded before the menu existed is not applied
   * later.
   */
  void hideProgressIndicator() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    progressPending = false;
  }

  /**
   * Brings cache entries for every playlist row in line with the player and the cache preferences,
   * and returns whether any entry changed. A changed cache makes onPostExecute redraw the list.
   * The loops check isCancelled on each row, so a cancel from onStop stops the walk early.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Radio187119 activity;

    @Override
    protected final Boolean doInBackground(Void[] args) {
      boolean cacheDirty = false;

      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean pausePlayback = CachePreferences.isCachingEnabled();
        boolean queuePlayback = CachePreferences.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int trackCount = activity.playlist.size();
          for (int currentTrack = 0; currentTrack < trackCount && !isCancelled(); ++currentTrack) {
            AudioItem item = activity.playlist.getItem(currentTrack);
            if (item != null) {
              String trackFileName = item.uri;
              boolean playingCurrentTrack = item.matches(playingItem);
              if (activity.audioCacheService.contains(trackFileName)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(trackFileName);
                if (cacheItem.cached) {
                  // A cached entry is marked not downloaded unless isCachingEnabled is true and
                  // its file exists. Example: caching on and the file deleted from disk means the
                  // flag is cleared.
                  boolean deleteCachedFile = pausePlayback
                      && (activity.audioCacheService != null && trackFileName != null && trackFileName.length() > 0 && new File(activity.audioCacheService.getPath(trackFileName)).exists());
                  if (!deleteCachedFile) {
                    activity.audioCacheService.setDownloaded(trackFileName, false);
                    cacheDirty = true;
                  }
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued entries are downloaded when auto-download is enabled. Otherwise, an entry
                // still marked PLAYING or STREAMING that is not the service's current track is
                // reset to STOPPED.
                if (queuePlayback && status == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                    activity.audioCacheService.download(item.uri, false, false);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && !(playingThisPlaylist && playingCurrentTrack)) {
                  // Sync cache info with the player state by changing the file status from PLAYING/STREAMING to STOPPED.
                  activity.audioCacheService.setState(trackFileName, CacheItem.CacheState.STOPPED);
                  cacheDirty = true;
                }
              }
              // The service's current track gets STREAMING or PLAYING while playing, and PAUSED
              // while paused. Rows from a playlist the service is not playing are compared against
              // an empty item and are never marked.
              boolean playingTrack = playingThisPlaylist && playingCurrentTrack;
              if (playingTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setState(trackFileName, CacheItem.CacheState.STREAMING);
                    cacheDirty = true;
                  } else {
                    activity.audioCacheService.setState(trackFileName, CacheItem.CacheState.PLAYING);
                    cacheDirty = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setState(trackFileName, CacheItem.CacheState.PAUSED);
                  cacheDirty = true;
                }
              }
            }
          }
        } else {
          // Without a service only the downloaded-flag rule above applies. Play states are left
          // untouched.
          int trackCount = activity.playlist.size();
          for (int currentTrack = 0; currentTrack < trackCount && !isCancelled(); ++currentTrack) {
            AudioItem item = activity.playlist.getItem(currentTrack);
            if (item != null) {
              String trackFileName = item.uri;
              if (activity.audioCacheService.contains(trackFileName)
                  && activity.audioCacheService.getItem(trackFileName).cached
                  && !(pausePlayback
                  && (activity.audioCacheService != null && trackFileName != null && trackFileName.length() > 0 && new File(activity.audioCacheService.getPath(trackFileName)).exists()))) {
                activity.audioCacheService.setDownloaded(trackFileName, false);
                cacheDirty = true;
              }
            }
          }
        }
      }

      return new Boolean(cacheDirty);
    }

    @Override
    protected final void onPostExecute(Boolean cacheDirty) {
      // A cancelled task changes no views, even if entries were updated before the cancel.
      if (!isCancelled()) {
        if (cacheDirty && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }
}
