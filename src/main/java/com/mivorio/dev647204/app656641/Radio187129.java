/*
 * Shows a radio playlist in a RecyclerView and controls playback by sending play, pause, stop,
 * previous and next intents to a bound AudioService. The playlist is either built at once from
 * resource arrays or, when those arrays are expandable, requested from
 * Radio187129_PlaylistManager, whose results come back as broadcasts to PlaylistManagerReceiver
 * and are then synchronized with the service's copy. Broadcasts from the service reach
 * AudioServiceReceiver, which updates the title, the time text, the play/pause buttons and a
 * blinking time display while paused. Context-menu actions set ringtones after write-settings and
 * storage permission steps, share text, run cache operations, and fetch track info through async
 * tasks shown in managed dialogs. onStart registers the three receivers and binds the service, and
 * onStop unregisters them and unbinds.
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

public class Radio187129 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Global-like stuff
    private static boolean sDefaultFlag = true;
    /**
     * Shared by every instance of the activity. isParentReachable asks it whether the "material"
     * parent can be reached from this activity.
     */
    private static MivorioActivity.ParentChecker sNavigationHelper = new MivorioActivity.ParentChecker();

    // Statically-defined stuff
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request codes for the storage permission request. handleStorageAction and
     * onRequestPermissionsResult map each code to a RingtoneManager type: ringtone, notification
     * or alarm.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * Used only for the system write-settings screen and checked in onActivityResult. Its value
     * differs from the three permission codes, so the two result paths cannot confuse each other.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    /**
     * onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and share
     * groups. The download, cache and playback groups below are still handled in
     * onContextItemSelected whenever a menu item carries one of those group ids.
     */
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_REMOVE = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Written to audioService.playerType, and sent as the PLAYER_TYPE extra, whenever this
     * activity hands the service a playlist or a start request.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * The same file name goes with the LOAD, EXPAND and SAVE requests to the playlist manager, so
     * all three read and write one stored playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio187129_playlist.json";
    /**
     * Opened in the cache service when cacheConnection reports a connection.
     */
    private static final String CACHE_FILE_NAME = "Radio187129_cache.dat";

    /**
     * Path given to every Playlist built in this activity, both from resources in onCreate and as
     * the template in refreshPlaylist.
     */
    private static final String BASE_PLAYLIST_ID = "Radio187129/radio_playlist_656641_647204_187129";

    // State flags
    int themeColor = -1;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and the stop handling
     * compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    private int swatchColor;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Clicks and broadcasts can
     * arrive before the service is bound, so most callers check it for null.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Each receiver field is non-null only while that receiver is registered. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and sets the
     * field back to null, so repeated starts do not register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStatusTask cacheStatusTask;

    // Misc fields
    private View trackInfoView;
    /**
     * The trackInfo fields hold the dialog's content. showTrackInfo fills them, and they are saved
     * to and restored from the instance state bundle, so a recreated dialog shows the same text at
     * the same scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null means a lookup is in progress. It is saved as a
     * parcelable, so after recreation onCreate knows a lookup was running and asks for a cache max
     * age of 0.
     */
    AudioItem pendingTrackItem;

    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Holds the uri of the last live stream whose remote lookup reported trackBad. A later info
     * request for the same uri skips the remote task and shows the dialog without stream data.
     */
    volatile String lastErrorHtml;

    // UI
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's playlist. It can be replaced by the service's playlist object in
     * onServiceConnected, or by the manager's playlist on LOADED and EXPANDED broadcasts, so read
     * the field each time rather than keeping a reference to it.
     */
    private Playlist playlist;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Set before each bindService call, so onStart does not bind again while waiting for
     * onServiceConnected to set serviceBound. onStop unbinds when either flag is set.
     */
    private boolean serviceBindRequested;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * gates the cache load, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True only on a fresh launch with no saved state. Whichever of refreshTrackList or
     * onServiceConnected first finds both the playlist and the service present plays track 0 if
     * the service is stopped, or paused on another playlist. That caller then clears the flag even
     * if nothing was played.
     */
    private boolean autoPlayPending;
    /**
     * Set to the refresh item when the options menu is built. It is null before that, or when
     * refresh was removed from the menu, and then showProgressIndicator only records
     * progressPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can show the
     * spinner later. It is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it to true for expandable
     * playlists.
     */
    private boolean needRefresh;

    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and cleared in onStop. When it
     * is null, progressUpdater reschedules itself through timeCurrentView.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Hold the request code and the track position while a permission dialog or the settings
     * screen is open; -1 means nothing is pending. The paths that finish or cancel a request reset
     * both values to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the chosen track, which setTrackAsRingtone receives as its
     * first argument.
     */
    private int pendingRingtoneType = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so each new message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Both colors keep this default until applyToolbarColors sets them from the theme or from the
     * toolbar swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private boolean serviceBound = false;
    /**
     * These flags gate the context-menu entries and their handlers. With the values set here,
     * share is offered and the ringtone, notification and alarm entries are not.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so its runnables run on the main looper. The
     * lookup callbacks use it to post UI work to the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Read once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHelper pendingTask;
    /**
     * True while the track info dialog is up. It is saved across recreation, and it makes onCreate
     * ask for a cache max age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Each tick swaps the time view between visible and invisible, so the time blinks while
     * playback is paused. The blinker starts on the Paused state and stops on the other states and
     * in onStop, each of which also makes the view visible again.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn ? true : false;
            }
        }

    });

    /**
     * Reads the service position about once a second while playing. It reposts itself only while
     * isPlaying is true, so pausing or stopping ends the loop. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                int currentPosition;
                // The repost goes through the seek bar when there is one and through the time view
                // otherwise. onStop removes the callback from both views.
                if (seekBar != null) {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Builds the share text for an item. For example, title "Intro", artist "Band" and album
     * "Live" give "Intro (Band, Live)". With no title, the uri is used alone and the metadata is
     * skipped. A shareable uri is appended after a space. A non-empty result is wrapped in
     * the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String track = "";
        if (item != null) {
            track = item.title;
            // With an empty title, the uri alone is used. A non-empty uri is kept as it is, with
            // no metadata and no appended url.
            if (track == null || track.length() <= 0) {
                track = item.uri;
                if (track == null || track.length() <= 0) {
                    track = "";
                } else {
                    track = item.uri;
                }
            } else {
                String extra = "";
                String artist = item.artist;
                boolean hasArtist = (artist != null && artist.length() > 0);
                String album = item.album;
                boolean hasAlbum = (album != null && album.length() > 0);
                String year = item.year;
                boolean hasYear = (year != null && year.length() > 0);
                // Example: artist empty, album "Live" and year "1999" give "Intro (Live, 1999)".
                // With artist, album and year all empty, the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    extra = track + " (";
                    if (hasArtist) {
                        extra += artist;
                        if (hasAlbum) {
                            extra += ", " + album;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasAlbum) {
                        extra += album;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasYear) {
                        extra += year;
                    }
                    track = extra + ")";
                }
                // When the item shows its url, the uri follows after one space, for example "Intro
                // (Band) " followed by the uri.
                if (item.showsUrl()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
            }
        }
        return track.length() > 0 ? getString(R.string.listening_to, track) : "";
    }

    /**
     * Records the request first, because the dialog listeners and the permission callback run
     * later and read these fields. With storage permission missing, it either shows a rationale
     * dialog or asks the system directly. With permission granted, it sets the sound at once and
     * clears the pending state.
     */
    private void handleStorageAction(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code because this listener runs after the method
                                // has returned. The result comes back through
                                // onRequestPermissionsResult, which uses pendingRingtoneType as
                                // the position.
                                ActivityCompat.requestPermissions(Radio187129.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel, or any other button, abandons the request.
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // An unknown code matches no case and does nothing, but the pending fields below are
            // still cleared.
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setTrackAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setTrackAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setTrackAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as the
     * MAX_AGE_MILLISECS extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and NOT_LOADED makes the receiver call refreshPlaylist.
     */
    private void loadPlaylistFromCache(long maxAge) {
        Intent loadPlaylist = new Intent("com.mivorio.dev647204.app656641.Radio187129.PlaylistManager.action.LOAD", null,
                this, Radio187129_PlaylistManager.class);
        loadPlaylist.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        loadPlaylist.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylist);
    }

    /**
     * Called from the lookup callbacks or directly when no lookup is needed. It first clears the
     * in-progress markers. Then, through the handler, it removes the progress dialog, fills the
     * dialog fields and shows DIALOG_TRACK_INFO. Artist, album and year are set to empty here, so
     * onPrepareDialog hides those rows.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // Both null and ShoutcastInfo.empty() mean no stream data, so only the item's
                    // title is shown and the stream section stays empty.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song "Song" give "Station", two
                            // line separators, then "Song".
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = "";
                        // A non-zero status means online. The block has five lines separated by
                        // line separators: status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        trackInfoShoutcast += info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += separator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += separator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += separator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += separator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Reset so that a new dialog opens at the top. A saved scroll offset applies
                    // only when the dialog is restored.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the activity playlist and on the service's playlist, which can be
     * separate objects. It then stores the mode name under PLAYLIST_MODE in the AudioActivity
     * preferences; commit writes synchronously. A toast appears only for a non-empty message, so
     * the options-menu choices, which pass null, stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist temp = audioService != null ? audioService.getPlaylist() : null;
        if (temp != null) {
            temp.shuffleMode = mode;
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
     * Same pattern as setPlaylistMode, except the service gets the mode through setRepeatMode
     * instead of a direct field write, and the key is REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity",
                Context.MODE_PRIVATE);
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
     * OK and Cancel share one listener, which tells them apart by the which argument. Back or a
     * tap outside the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Pause replaces play only when playing is true and the service holds this activity's
     * playlist. Otherwise play is shown, so playback of another playlist leaves this screen
     * showing play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean active = false;
        if (playing) {
            active = isPlaybackActive();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the url is non-null and differs from the uri stored after the last failed stream
     * lookup. A null url gives false, which shows the dialog without running a lookup.
     */
    private boolean hasHtmlChanged(String url) {
        return url != null && !url.equals(lastErrorHtml);
    }

    /**
     * Explains the need, then on OK opens the system write-settings screen for the fixed package
     * name. onActivityResult rechecks canWriteSettings and resumes with the stored code and
     * position through handleStorageAction.
     */
    private void handleWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
                        startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Null and empty messages are dropped. The Toast is created on first use with empty text and
     * then reused.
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
     * A color of -1 means: derive primary from the toolbar theme's control color. If no toolbar
     * theme is found, primary keeps its earlier value. Any other value is used directly.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, theme));
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        // Accent starts equal to primary. When a toolbar theme exists, it becomes the tint of the
        // toolbar color against primary.
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, theme), primaryColor);
        }

        // Primary is applied as a SRC_IN filter to the play, pause and stop icons, and as the text
        // color of the title and the time. Each view is skipped if the layout does not contain it.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in this order: external storage is mounted, a playlist exists, the index is valid and
     * has an item, the item is not a live stream, and, for TYPE_RINGTONE only, the device has a
     * phone radio. If all checks pass, it starts SetRingtoneService with the item, the playlist
     * folder and the type. Each failure shows a long toast naming the problem.
     */
    private void setTrackAsRingtone(int position, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone needs a phone radio.
                        if (hasPhoneRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtone = new Intent(this, SetRingtoneService.class);
                            setRingtone.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtone.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtone.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtone);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // ringtoneType must be one of the three RingtoneManager types here, or
                        // getRingtoneTypeName throws while building the message.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up lazily and cached; onStop leaves this field set.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Moves the playlist index, hands the playlist to the service and starts it with the play
     * action and a TRACK_INDEX extra. Nothing is sent if the adapter has no item at that position
     * or the service is absent, though the index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setCachingEnabled(false);

            Intent startPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startPlay.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", position);
            startService(startPlay);
            // Cleared so that updatePlaybackUi looks up the title view again and writes the new
            // now-playing text, because it sets the title only while this field is null.
            trackTitleView = null;
            // If the service is not bound yet, it binds with the same intent, and
            // onServiceConnected refreshes the UI. Otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startPlay, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so the title can be restored
     * after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Publishes a template playlist (path, modes and owner) to the manager, then asks it to expand
     * the four resource arrays and save the result under PLAYLIST_FILE_NAME. The spinner stays on
     * the refresh item until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
     * ERROR_EXPANDING, hides it.
     */
    void refreshPlaylist() {
        Intent expand = new Intent("com.mivorio.dev647204.app656641.Radio187129.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio187129_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = BASE_PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Keeps the current shuffle mode. Repeat is reset to OFF, and the receivers force OFF
        // again when the result arrives.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio187129_PlaylistManager.setCurrentPlaylist(builder.build());
        expand.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187129_track_files);
        expand.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187129_track_titles);
        expand.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187129_track_descriptions);
        expand.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187129_track_types);
        expand.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        expand.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showProgressIndicator();
    }

    /**
     * Creates the adapter on first use; afterwards it gives the existing adapter the current
     * playlist. It then scrolls to the saved listIndex (0 if none) and runs any pending auto-play.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio187129);
                recyclerView.setAdapter(adapter);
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

            // Auto-play starts track 0 when the service is stopped, or paused on a different
            // playlist. Without a bound service, the flag stays set and onServiceConnected handles
            // it instead.
            if (autoPlayPending && playlist != null && audioService != null) {
                Playlist temp = audioService.getPlaylist();
                final boolean doNewPlaylist = !playlist.matches(temp);
                if (audioService.isStopped() || (audioService.isPaused() && doNewPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Priority order: the activity's playlist, then the service, then SEQUENTIAL. The mode stored
     * in preferences by setPlaylistMode is not read here.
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
     * Stores the first fully visible row (0 when there is none) for refreshTrackList to restore.
     * When a playlist exists, it also stores playerState and currentTrack. Nothing is written
     * while the layout manager is missing.
     */
    private void savePlaybackState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when the service is bound and its playlist matches this activity's playlist. It
     * decides whether previous/next go to the service and whether service broadcasts update this
     * screen.
     */
    private boolean isPlaybackActive() {
        boolean active = false;
        if (audioService != null) {
            Playlist temp = audioService.getPlaylist();
            active = (playlist != null && playlist.matches(temp));
        }
        return active;
    }

    /**
     * Before API level M there is no runtime write-settings check, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Installs newPlaylist in the service and sets the player type. If the service has no
     * playlist, newPlaylist is installed as is. If the service's playlist differs from ours but
     * matches the new one, the current position is carried over. If it matches neither, the method
     * returns early and leaves the service untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is searched for, then its uri. Example: the service
                    // index is 2, but its current item sits at 4 in the new list, so indexOf
                    // returns 4 and the new playlist's index becomes 4.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            position = newPlaylist.indexOf(serviceItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // -1, or any out-of-range result, leaves the new playlist's index as it was.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copies the service's playback state, so the list shows the playing or paused
                // mark on the right row.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons and the list, restores dialog
     * and progress state, and then gets the playlist. If the manager is idle and the arrays are
     * expandable, it asks for a cached load. If they are not expandable, it builds the playlist
     * from resources at once. If the manager is busy, it waits for the broadcast and shows
     * progress while expansion runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio187129_activity_title);
        ViewStub content = (ViewStub) findViewById(R.id.music_controls);
        if (content != null) {
            content.setLayoutResource(R.layout.radio_controls);
            // NO_ID makes the inflated root keep the id from its own layout instead of taking the
            // stub's id.
            content.setInflatedId(View.NO_ID);
            View view = content.inflate();
            if (view == null) {
                content.setVisibility(View.GONE);
            }
        }

        // Each control registers this activity as its click listener, and onClick dispatches on
        // the view id.
        playButton = (playButton == null) ? (ImageButton) findViewById(R.id.play) : playButton;
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (pauseButton == null) ? (ImageButton) findViewById(R.id.pause) : pauseButton;
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        stopButton = (stopButton == null) ? (ImageButton) findViewById(R.id.stop) : stopButton;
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

        // Restore fields if we have a saved instance state
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // The keys match those written in onSaveInstanceState. A missing key yields false,
            // null or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch auto-plays; recreation, such as a rotation, leaves the service doing
        // whatever it was doing.
        autoPlayPending = (savedInstanceState == null);
        if (!Radio187129_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio187129_track_types,
                    R.array.Radio187129_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Accept a cached playlist up to a day old unless track info is being shown
                boolean fullCacheLoad = false;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    fullCacheLoad = true;
                }
                // One day is 24 * 60 * 60 * 1000 = 86,400,000 ms. A max age of 0 is sent when a
                // track-info dialog or lookup is being restored.
                long maxAge = fullCacheLoad ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylistFromCache(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = BASE_PLAYLIST_ID;
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this,
                        R.array.Radio187129_track_files,
                        R.array.Radio187129_track_titles,
                        R.array.Radio187129_track_descriptions,
                        R.array.Radio187129_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshTrackList();
            }
        } else {
            // Manager busy: on recreation the restored flags are kept; on a fresh start they are
            // recomputed. The playlist itself arrives later through a broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio187129_track_types, R.array.Radio187129_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio187129_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme-derived colors until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * The managed-dialog mechanism builds each id once and reuses the dialog. onPrepareDialog runs
     * before every show and fills in the content, so this method only builds the shell and its
     * listeners.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up its
                // child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Both ways of closing the dialog clear the flag, so saved state and the
                        // cache max age in onCreate no longer treat the dialog as showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner cancels the lookup and forgets the pending item,
                        // so saved state will not restart it. removeDialog destroys the dialog, so
                        // the next request builds it again and onPrepareDialog starts a new
                        // lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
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

    /**
     * Each entry's item id is the playlist position, which onContextItemSelected reads back
     * through getItemId. Track info is added only when the item exists, and the other entries
     * depend on the enable flags; ringtone also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Drops the running lookup and the service reference; unbinding has already happened in
     * onStop.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here. The result code is ignored and
        // canWriteSettings is checked again. If access was granted, the stored request resumes
        // through the storage check. If not, the request is cleared.
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    handleStorageAction(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play restarts the service on the activity playlist at its current index, or 0 without a
     * playlist. Pause and stop send their actions whatever playlist the service holds. Previous
     * and next go to the service only when it plays our playlist; otherwise they move the local
     * index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent restartPlayback = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    restartPlayback.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", (playlist != null)
                            ? playlist.getCurrentIndex()
                            : 0);
                    restartPlayback.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(restartPlayback);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pausePlayback = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pausePlayback);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopPlayback = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopPlayback);
                }
            } else if (viewId == R.id.prev) {
                // isPlaybackActive is true only with a non-null audioService, so the service is
                // not checked for null again here.
                if (isPlaybackActive()) {
                    Intent prevTrack = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevTrack);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaybackActive()) {
                    Intent nextTrack = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextTrack);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode. Any mode other
                // than SEQUENTIAL counts as on.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist, or a
                // null mode, counts as OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the playlist position, and the group id picks the action. Every known group
     * marks the event handled even when its guard skips the work, so only unknown groups reach the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        // A position of -1 skips every group, and the event goes to the superclass.
        if (position != -1) {
            switch (item.getGroupId()) {
                case GROUP_SHARE:
                    handled = true;
                    if (shareEnabled) {
                        Intent emailIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String activeTrack = describeTrack(trackItem);
                                // An item with no title and no uri shares listening_to with the
                                // app name instead of empty text.
                                if (activeTrack.length() == 0) {
                                    String appName = AppInfo.getAppName(this, themeColor);
                                    activeTrack = getString(R.string.listening_to, appName);
                                }

                                emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.setType("text/plain");
                                emailIntent.putExtra(Intent.EXTRA_TEXT, activeTrack);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (emailIntent != null) {
                            startActivity(emailIntent);
                        }
                    }
                    break;
                case GROUP_RINGTONE:
                    handled = true;
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first. The storage permission check
                        // follows, either at once or after returning from the settings screen.
                        if (canWriteSettings()) {
                            handleStorageAction(REQUEST_PERMISSION_RINGTONE, position);
                        } else {
                            handleWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    handled = true;
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStorageAction(REQUEST_PERMISSION_NOTIFICATION, position);
                        } else {
                            handleWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, position);
                        }
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    handled = true;
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStorageAction(REQUEST_PERMISSION_ALARM, position);
                        } else {
                            handleWriteSettingsPermission(REQUEST_PERMISSION_ALARM, position);
                        }
                    }
                    break;
                case GROUP_TRACK_INFO:
                    handled = true;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.trackType.isLiveStream();
                            // Showing the progress dialog runs onPrepareDialog, which starts the
                            // lookup for this pending item.
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_AND_PLAY:
                    handled = true;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.trackType.isLiveStream()) {
                            // A bound cache service is called directly. Otherwise an intent with
                            // the same uri and the same autoplay flag, true here and false for
                            // GROUP_DOWNLOAD, starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true);
                            } else {
                                Intent download = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item2.uri);
                                download.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
                                startService(download);
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD:
                    handled = true;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, false);
                            } else {
                                Intent download = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item2.uri);
                                download.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                case GROUP_REMOVE:
                    handled = true;
                    // Unlike GROUP_DELETE, this needs a bound cache service and has no intent
                    // fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.delete(item2.uri);
                        }
                    }
                    break;
                case GROUP_PLAY:
                    handled = true;
                    playTrack(position);
                    break;
                case GROUP_RESUME:
                    handled = true;
                    playTrack(position);
                    break;
                case GROUP_PAUSE:
                    handled = true;
                    // Pauses only when the service plays our playlist and the selected row is its
                    // current track; otherwise the click does nothing.
                    if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setCachingEnabled(false);
                        Intent pausePlayback = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pausePlayback);
                    }
                    break;
                case GROUP_STOP:
                    handled = true;
                    if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setCachingEnabled(false);
                        Intent stopPlayback = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopPlayback);
                    }
                    break;
                case GROUP_RESET:
                    handled = true;
                    if (audioService != null && playlist != null) {
                        boolean notifyDataSetChanged = false;
                        // For the current track of our playlist, the player is released, and the
                        // saved cache progress is reset to 0 when the cache service is bound. For
                        // any other track, only the progress is reset, which needs the cache
                        // service. The list is redrawn only if something changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setCachingEnabled(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            notifyDataSetChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            notifyDataSetChanged = true;
                        }
                        if (notifyDataSetChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_DELETE:
                    handled = true;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(item2.uri);
                            } else {
                                Intent delete = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item2.uri);
                                startService(delete);
                            }
                        }
                    }
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Share stays only when shareMenuEnabled is set. The refresh item is kept only when
     * needRefresh is set, and a progress request made before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stop, refresh, share, the repeat choices and goto_current_track report handled. The shuffle
     * choices leave handled false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopPlayback = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopPlayback);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshTrackList can restore it when the
                // expanded playlist arrives.
                savePlaybackState();
                refreshPlaylist();
                handled = true;
                break;
            case R.id.share: {
                String activeTrack = "";
                // Share text prefers the service's now-playing text unless it is the no_track
                // placeholder, followed by the uri when the item shows its url. Without a service
                // track, it describes the playlist's current item. If both give nothing, it shares
                // listening_to with the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!trackTitle.equals(noTrack)) {
                            activeTrack = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUrl()) {
                        if (activeTrack.length() > 0) {
                            activeTrack += " ";
                        }
                        activeTrack += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    activeTrack = describeTrack(currentItem);
                }
                if (activeTrack.length() == 0) {
                    String appName = AppInfo.getAppName(this, themeColor);
                    activeTrack = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, activeTrack);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item falls through to the
                // superclass.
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
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                // Always shows the no_current_track toast.
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state whenever the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For track info, each of artist, album, year, stream info and description either shows its
     * heading, divider and text when the value is non-empty, or hides all three when it is empty.
     * The title falls back to track_has_no_title. For the progress dialog, it starts the lookup
     * for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills nothing while showingTrackInfo is false or the view has not been inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after layout, when the
                                // text has a height to scroll within.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS: {
                // Live streams use the remote lookup, unless their uri failed last time. Other
                // tracks read metadata from an asset descriptor or a remote uri. Every branch ends
                // in showTrackInfo, which removes this progress dialog.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (!hasHtmlChanged(item.uri)) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        } else {
                            pendingTrackItem = item;
                            TrackInfoTaskCallback callbacks = new TrackInfoTaskCallback() {

                                @Override
                                public void onTrackInfo(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void trackBad(String message) {
                                    // Stores the failing uri, so hasHtmlChanged returns false on
                                    // the next request for this stream and the remote lookup is
                                    // skipped.
                                    lastErrorHtml = item.uri;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };
                            RemoteTrackInfoTask _trackInfoTask = new RemoteTrackInfoTask(callbacks);
                            trackInfoTask = _trackInfoTask;
                            _trackInfoTask.execute(item.uri);
                        }

                    } else {
                        pendingTrackItem = item;
                        TrackInfoTaskCallback callbacks = new TrackInfoTaskCallback() {

                            @Override
                            public void onTrackInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void trackBad(String message) {
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        if (item.isAsset()) {
                            AssetTrackInfoTask _trackInfoTask = new AssetTrackInfoTask(callbacks);
                            trackInfoTask = _trackInfoTask;
                            try {
                                String file = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path becomes folder/uri when the playlist has a
                                // folder. For example, folder "radio" and uri "a.mp3" give
                                // "radio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    file = folder + "/" + file;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(file);
                                _trackInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask _trackInfoTask = new RemoteTrackInfoTask(callbacks);
                            trackInfoTask = _trackInfoTask;
                            _trackInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // No pending item, for example after a restore with the lookup already
                    // cancelled: the spinner is just removed once preparation finishes.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant calls setTrackAsRingtone with the stored position and the type that matches the
     * code; a denial does nothing. The pending fields are cleared after every code, including
     * codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists, acts on the manager's last status. EXPANDED asks for expansion
     * again, and SAVED reloads the cached file if it is under one day (86,400,000 ms) old. Other
     * statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio187129_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(24 * 60 * 60 * 1000);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is captured from the live dialog
     * only while it shows; otherwise no TrackInfoScrollY is written and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START intent unless it is already bound or a bind is pending;
     * BIND_AUTO_CREATE creates the service if needed. Registers the three receivers and then
     * refreshes the UI from any service reference still held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startPlayback = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this, AudioService.class);
            // The receivers' filters list the exact broadcast actions that each onReceive compares
            // against; a new action must be added to both places.
            startPlayback.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(startPlayback, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187129.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187129.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187129.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Stops polling and blinking and leaves the time visible. It saves an expandable playlist
     * unless the manager is already saving or expanding, cancels the cache status work, and
     * unbinds and unregisters so onStart can set everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
        if (statusBlinker != null) statusBlinker.stop();
        if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
        if (playlistExpandable && !Radio187129_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Also unbinds when a bind was only requested, because bindService registers the
        // connection before onServiceConnected runs. Both flags are cleared, so the next onStart
        // binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Views are dropped so the next start looks them up again, and updatePlaybackUi rewrites
        // the title.
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
    }

    /**
     * A background of -1 leaves the controls' background as it is. The foreground, even -1, goes
     * to applyToolbarColors, where -1 means use the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected boolean isParentReachable() {
        if (sNavigationHelper.isReachable(this, "material")) {
            return true;
        }
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called by the base class to set the layout. onCreate then expects the layout to contain the
     * music_controls stub and the recycler.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Puts a spinner in place of the refresh item. If the menu has not been built, it only sets
     * progressPending, and onCreateOptionsMenu shows the spinner later.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh icon if the item exists, and always clears any deferred spinner
     * request.
     */
    void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Runs only while the service plays our playlist. It sets the title only when the title view
     * is not cached, which is the case after playTrack or onStop cleared it. It shows the position
     * or 0:00 and restarts the one-second poll while playing.
     */
    void updatePlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            int currentPosition;
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing the callback before posting keeps a single poll loop when this
                    // method is called repeatedly.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Background pass that reconciles cache entries with files and playback. A cached entry is
     * marked not downloaded unless a file check finds its file, and that check runs only when
     * isCachingEnabled is true. Queued entries are downloaded when auto-download is on. Playing
     * and streaming marks are moved onto the service's current track. It returns whether anything
     * changed, so onPostExecute redraws the list.
     */
    final class CacheStatusTask extends AsyncTask {
        Radio187129 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean deleteUnused = CachePreferences.isCachingEnabled();
                boolean downloadInAdvance = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    Playlist temp = activity.audioService.getPlaylist();
                    boolean doNewPlaylist = !activity.playlist.matches(temp);
                    AudioItem serviceItem = null;
                    if (doNewPlaylist) {
                        // When the service plays a different playlist, AudioItem.empty() is
                        // compared against instead of the service's item.
                        serviceItem = AudioItem.empty();
                    } else {
                        serviceItem = activity.audioService.getCurrentItem();
                    }
                    final int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize; i++) {
                        // Checked for each item, so a cancel from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            final boolean isServiceTrack = item.matches(serviceItem);
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (deleteUnused) {
                                        if (activity.audioCacheService != null) {
                                            if (key != null && key.length() > 0) {
                                                File cacheFile = new File(activity.audioCacheService.getPath(key));
                                                if (cacheFile.exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        dataChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadInAdvance && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current one, or on any track when the service
                                    // plays another playlist, is reset to STOPPED.
                                    if (doNewPlaylist || !isServiceTrack) {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The service's own track then gets STREAMING, PLAYING or PAUSED from
                            // the live service state. A stopped service leaves the mark set above.
                            if (!doNewPlaylist && isServiceTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file check runs; play states are left unchanged.
                    final int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (deleteUnused) {
                                        if (activity.audioCacheService != null) {
                                            if (key != null && key.length() > 0) {
                                                File cacheFile = new File(activity.audioCacheService.getPath(key));
                                                if (cacheFile.exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService activityService = activity.audioCacheService;
                }
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object outcome) {
            Boolean dataChanged = (Boolean) outcome;
            // Skipped after cancellation, and onCancelled does nothing, so a cancelled pass never
            // redraws the list.
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Stores the service, refreshes the UI and starts blinking if our playlist is paused. If
        // the service holds a non-empty playlist that matches ours, the activity adopts that
        // object, so both share the same index and state. If the service holds none or an empty
        // one, ours is installed. A different non-empty playlist is left playing. Pending
        // auto-play then runs as in refreshTrackList.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the audio service; get the instance from its binder
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlaybackActive()) {
                if (audioService != null) {
                    final AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist: take over the service's copy
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setCachingEnabled(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setCachingEnabled(false);
                }
                if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(servicePlaylist))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect, stores the cache service and opens CACHE_FILE_NAME in it. On disconnect, clears
     * the bound flag and pendingTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the cache service; get the instance from its binder
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.openCache(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * Publishes the activity playlist to the manager, then asks it to save to PLAYLIST_FILE_NAME.
     * The resulting PLAYLIST_SAVED broadcast is received but does nothing.
     */
    private void savePlaylist() {
        Intent load = new Intent("com.mivorio.dev647204.app656641.Radio187129.PlaylistManager.action.SAVE", null,
                this, Radio187129_PlaylistManager.class);
        load.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        Radio187129_PlaylistManager.setCurrentPlaylist(playlist);

        startService(load);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Ignores every broadcast unless the service plays this activity's playlist. STATE_CHANGED
     * updates the controls for the new state and then redraws the list. POSITION_CHANGED shows the
     * sent position. NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the
     * title. TRACK_CHANGED does nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackActive()) {
                if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
                    // State names that are not PlaybackState constants are dropped before valueOf
                    // is called.
                    if (!AudioService.PlaybackState.isName(stateName)) return;
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    switch (playbackState) {
                        // Preparing shows the new title, the pause button and 0:00, and stops any
                        // blinking left over from a pause.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (statusBlinker != null && timeCurrentView != null) {
                                statusBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (statusBlinker != null && timeCurrentView != null) {
                                statusBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused starts the blink; the time stays at its last value.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (statusBlinker != null) {
                                statusBlinker.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (statusBlinker != null && timeCurrentView != null) {
                                statusBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // On stop, the title is blanked unless it already shows no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int currentPosition = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        int currentPosition = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text that arrives while the service is
                    // stopped becomes empty, unless the title currently shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                            if (playbackState == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with repeat set to OFF and
     * shuffle kept, sync it with the service and redraw the list. LOADED also saves the playlist
     * again and restarts blinking for a paused state; EXPANDED hides the spinner. NOT_LOADED falls
     * back to expanding from resources. ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.Radio187129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided against the old playlist before it is replaced. The value is false
                // without a service or when the service holds a different playlist; a service with
                // no playlist still receives the new one.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so the current shuffle mode carries over
                // to the new playlist.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio187129_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (statusBlinker != null) {
                                    statusBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev647204.app656641.Radio187129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.mivorio.dev647204.app656641.Radio187129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                // Same rule as for LOADED: decided against the old playlist before it is replaced.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio187129_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // Hidden even when the manager had no playlist to hand over.
                hideProgressIndicator();
            } else if ("com.mivorio.dev647204.app656641.Radio187129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev647204.app656641.Radio187129.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is converted with valueOf, and only ERROR_EXPANDING leads to any
                // action.
                String stateName = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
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
     * Both ringtone broadcasts are registered and received, but neither changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
