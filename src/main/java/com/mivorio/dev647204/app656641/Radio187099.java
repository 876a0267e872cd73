/*
 * A radio screen that lists a playlist in a RecyclerView and drives playback through a bound
 * AudioService. The playlist is built straight from four resource arrays or, when expandable,
 * loaded and expanded through Radio187099_PlaylistManager, whose answers arrive at
 * PlaylistManagerReceiver. onStart binds the audio service and registers three receivers, and
 * onStop undoes all of it, so service and receiver fields are only live between those two
 * callbacks. AudioServiceReceiver passes state, position and title broadcasts into the controls,
 * but only while the service's playlist matches this one. Pending permission, track-info and
 * spinner state live in fields and the instance Bundle so they survive recreation.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio187099 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Starts at -1 and is filled in onCreate from AppInfo.getThemeColor only while still -1. It is
     * later passed to AppInfo.getAppName when the share text has to fall back to the application
     * name.
     */
    int appLabelRes = -1;
    private Playlist playlist;
    /**
     * Starts as STREAM and is overwritten in every onStart from PodcastPreferences.getPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True only when onCreate ran without a saved Bundle. Whichever of onServiceConnected or
     * refreshList first finds both a playlist and a bound service consumes it and resets it to
     * false, so track 0 starts on its own at most once per fresh launch and never after a
     * rotation.
     */
    private boolean autoPlayPending;
    private static boolean initialFlag = true;
    /**
     * Rotation of the default display, read once in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    private Radio187099.PlaylistManagerReceiver playlistReceiver;
    /**
     * Chooses where the playlist comes from: true sends load, expand and save work to
     * Radio187099_PlaylistManager; false builds the playlist directly from resource arrays. Saved
     * under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshItem stays null.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Remembers that showRefreshProgress ran before the options menu existed. onCreateOptionsMenu
     * replays the request once refreshItem is known, and the flag is saved across recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text handed to setTrackTitle. It is stored even when the title view is missing, so
     * onSaveInstanceState can restore it, and AudioServiceReceiver compares it with the no_track
     * string.
     */
    private String statusText;
    private Radio187099.CacheSyncTask cacheSyncTask;
    private CacheHelper cacheLoadTask;
    /**
     * Together with permissionTrackIndex, carries the requested action (1 ringtone, 2
     * notification, 3 alarm) and the row index across the asynchronous permission dialog, the
     * write-settings screen and onRequestPermissionsResult. -1 means nothing is pending, and every
     * exit path resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    private Toast toast = null;
    private int accentColor = -536870913;
    private int toolbarColor;
    private int toolbarAccent = -536870913;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private AudioService audioService;
    private Radio187099.AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private Radio187099.SetRingtoneReceiver ringtoneReceiver;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested turns true as soon
     * as bindService is called, so onStart never binds twice and onStop unbinds even when the
     * connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the context-menu entries and their handlers in onContextItemSelected.
     * The three sound flags start false and shareAllowed starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * The visibility the next blinkTimer tick applies to the time text; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper;
     * track-info callbacks and error paths post through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * True while dialog 2 (track info) is open; the dialog's OK and cancel listeners clear it.
     * When it is restored as true, onCreate loads the playlist with a max age of 0 instead of 24
     * hours.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Saved vertical offset of the track-info scroll view, captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text for dialog 2. showTrackInfoDialog fills them and
     * onPrepareDialog reads them; a null or empty value hides that whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information dialog 3 is fetching. It is saved as the parcelable
     * "GettingTrackInfo", so a recreated activity repeats the lookup. It is cleared when dialog 2
     * is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and nulled once its result reaches showTrackInfoDialog.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared against a live stream's URI by hasNewBadHtml to decide whether a remote lookup is
     * started. Declared volatile and saved across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Connection to AudioService. On connect it reconciles this screen's playlist with the
     * service's and may start auto-play; on disconnect it only clears serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; get() may return null, which is why
            // every later step checks audioService.
            Radio187099.this.audioService = (AudioService)((ServiceBinder) service).serviceReference.get();
            Radio187099.this.serviceBound = true;
            Radio187099.this.updatePlaybackUi();
            // When the service is already paused on this playlist, blinkTimer is stopped, the same
            // thing the Paused branch of AudioServiceReceiver does.
            if(Radio187099.this.audioService != null && Radio187099.this.isPlayingThisPlaylist() && Radio187099.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(Radio187099.this.blinkTimer != null) {
                    Radio187099.this.blinkTimer.stop();
                }
            }

            // Reconciliation rules. If the service holds a non-empty playlist that matches this
            // one, its instance is adopted and given to the adapter, so both sides share one
            // current index and state. If the service has no playlist or an empty one, this
            // screen's is pushed to it. A non-empty playlist that does not match is left alone.
            if(Radio187099.this.playlist != null && Radio187099.this.audioService != null) {
                Playlist servicePlaylist = Radio187099.this.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Radio187099.this.playlist.matches(servicePlaylist)) {
                        Radio187099.this.playlist = servicePlaylist;
                        Radio187099.this.audioService.playerType = 3;
                        Radio187099.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio187099.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio187099.this.audioService.setPlaylist(Radio187099.this.playlist);
                    Radio187099.this.audioService.playerType = 3;
                    Radio187099.this.audioService.setAutoPlay(false);
                }

                if(Radio187099.this.autoPlayPending) {
                    boolean sameAsService = Radio187099.this.playlist.matches(Radio187099.this.audioService.getPlaylist());
                    // && binds tighter than ||, so this reads "stopped, or (paused and on another
                    // playlist)". Example: paused on this same playlist, nothing restarts; paused
                    // on a different playlist, track 0 of this one is played.
                    if(Radio187099.this.audioService.isStopped() || Radio187099.this.audioService.isPaused() && !sameAsService) {
                        Radio187099.this.playTrackAt(0);
                    }

                    Radio187099.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio187099.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it opens the cache file named for this screen;
     * on disconnect it drops the cache flag and cacheLoadTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio187099.this.audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
            Radio187099.this.cacheBound = true;
            Radio187099.this.audioCacheService.openCache("Radio187099_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio187099.this.cacheBound = false;
            Radio187099.this.cacheLoadTask = null;
        }
    };

    // Toggles the current time text while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until the time view has been found. After that each tick applies
            // blinkVisible and then inverts it, so successive ticks give VISIBLE, INVISIBLE,
            // VISIBLE and so on.
            if(Radio187099.this.timeCurrentView != null) {
                if(Radio187099.this.blinkVisible) {
                    Radio187099.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio187099.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }

                Radio187099.this.blinkVisible = !Radio187099.this.blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling ticker that copies the service position into the seek bar (if present) and
     * the time text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Radio187099.this.audioService != null) {
                if(Radio187099.this.seekBar != null) {
                    int pos = Radio187099.this.audioService.getPosition();
                    // A position of -1 means the service has none, so the time reads "0:00"
                    // instead of a formatted value.
                    if(pos != -1) {
                        Radio187099.this.seekBar.setProgress(pos);
                        Radio187099.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio187099.this.seekBar.setProgress(pos);
                        Radio187099.this.setTimeText("0:00");
                    }

                    // The runnable posts itself again 1000 ms later only while the service reports
                    // playing, so the chain ends by itself once playback stops. updatePlaybackUi
                    // starts it again, and onStop removes pending posts.
                    if(Radio187099.this.audioService.isPlaying()) {
                        Radio187099.this.seekBar.postDelayed(Radio187099.this.progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar the same update runs on the time text alone, and the
                    // repost goes through timeCurrentView.
                    int pos = Radio187099.this.audioService.getPosition();
                    if(pos != -1) {
                        Radio187099.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio187099.this.setTimeText("0:00");
                    }

                    if(Radio187099.this.audioService.isPlaying()) {
                        Radio187099.this.timeCurrentView.postDelayed(Radio187099.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public Radio187099() {
    }

    /**
     * Returns true when there is no TelephonyManager or its phone type is anything other than 0
     * (PHONE_TYPE_NONE). It returns false only when a TelephonyManager reports no phone radio.
     * setRingtone and the context menu both depend on this result.
     */
    private boolean isWifiOnlyDevice() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    private boolean canWriteSettings() {
        // From API 23 the app needs an explicit grant checked by Settings.System.canWrite; on
        // older releases the check always passes.
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service exists and its playlist matches this one under Playlist.matches.
        // Most broadcast handling and the previous/next buttons are gated on it.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private boolean isCachedFilePresent(String uri) {
        // Needs a bound cache service and a non-empty URI. It then checks whether a file exists at
        // the path the cache service maps that URI to.
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getPath(uri)).exists();
    }

    /**
     * Second step of setting a sound, reached after the write-settings check. The code and index
     * are stored first because the rationale dialog and requestPermissions both answer
     * asynchronously. If storage permission is already granted (checkSelfPermission returns 0,
     * PERMISSION_GRANTED), the ringtone is set at once and the pending state is cleared.
     */
    private void setMediaWithPermission(int requestCode, int index) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = index;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // which is -2 for BUTTON_NEGATIVE and -1 for BUTTON_POSITIVE. Only OK
                            // requests the permission, reusing the stored code so
                            // onRequestPermissionsResult can tell the three actions apart.
                            case -2:
                                Radio187099.this.permissionRequestCode = -1;
                                Radio187099.this.permissionTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio187099.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio187099.this.permissionRequestCode);
                                break;
                            default:
                                Radio187099.this.permissionRequestCode = -1;
                                Radio187099.this.permissionTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio187099.this.permissionRequestCode = -1;
                        Radio187099.this.permissionTrackIndex = -1;
                    }
                });
            } else {
                // With no rationale needed, the system prompt is shown directly. The pending
                // fields stay set until onRequestPermissionsResult reads the index and clears
                // them.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Maps the request code to a ringtone type: 1 stays 1, 2 stays 2, and 3 becomes 4.
            // Example: the alarm entry arrives with request code 3 and calls setRingtone(index,
            // 4).
            switch(requestCode) {
                case 1:
                    this.setRingtone(index, 1);
                    break;
                case 2:
                    this.setRingtone(index, 2);
                    break;
                case 3:
                    this.setRingtone(index, 4);
            }

            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }

    }

    /**
     * Used when canWriteSettings is false. It explains the need, then opens the system
     * write-settings screen with request code 50. onActivityResult re-checks the grant and, on
     * success, continues into setMediaWithPermission with the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Radio187099.this.permissionRequestCode = -1;
                        Radio187099.this.permissionTrackIndex = -1;
                        break;
                    case -1:
                        Intent details = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI points the system screen at this application's own
                        // entry.
                        details.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
                        Radio187099.this.startActivityForResult(details, 50);
                        break;
                    default:
                        Radio187099.this.permissionRequestCode = -1;
                        Radio187099.this.permissionTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio187099.this.permissionRequestCode = -1;
                Radio187099.this.permissionTrackIndex = -1;
            }
        });
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by which. Dismissing with
     * back or outside goes to cancelListener instead, so both listeners must clear pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Sends a LOAD request to the playlist manager with the JSON file name and expiredTime as the
     * max-age extra in milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED actions.
     */
    private void loadPlaylist(long expiredTime) {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager.action.LOAD", (Uri)null, this, Radio187099_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187099_playlist.json");
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", expiredTime);
        this.startService(intent);
    }

    /**
     * Swaps the refresh icon for the indeterminate progress layout. Before the menu exists, it
     * only sets progressPending so onCreateOptionsMenu can apply it later.
     */
    private void showRefreshProgress() {
        if(this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    /**
     * Clears the action view if the item exists and always drops progressPending, so a spinner
     * requested earlier cannot reappear on the next menu creation.
     */
    void hideRefreshProgress() {
        if(this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View)null);
        }

        this.progressPending = false;
    }

    /**
     * statusText is written before the view lookup, so the saved title stays correct even when the
     * layout has no title view yet.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }

    }

    /**
     * Finds the time view lazily on first use and caches it; the text is skipped if the layout has
     * none.
     */
    private void setTimeText(String timeText) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }

    }

    /**
     * Writes the first fully visible row, the playlist's state name and its current index to this
     * activity's private preferences. When no row is fully visible, -1 becomes 0. refreshList
     * reads "listIndex" back to scroll. commit writes synchronously, which matters because onPause
     * calls this.
     */
    private void savePlaylistState() {
        if(this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Does nothing unless the service plays this playlist. If the service is active it fills the
     * title, time and progress ticker; otherwise the time is reset to "0:00". Both cases end by
     * syncing the play/pause buttons.
     */
    void updatePlaybackUi() {
        if(this.audioService != null && this.isPlayingThisPlaylist()) {
            if(this.audioService.isActive()) {
                // The title is only pulled from the service when trackTitleView is null.
                // playTrackAt and onStop null that field on purpose, so the next call refreshes
                // the now-playing text.
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int pos = this.audioService.getPosition();
                if(pos != -1) {
                    this.setTimeText(TimeFormatter.format(pos));
                } else {
                    this.setTimeText("0:00");
                }

                if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Removing before posting keeps exactly one progressUpdater chain alive no
                    // matter how often this method runs.
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * False for a null URI; otherwise true when it differs from lastBadHtml. Example: lastBadHtml
     * is null and the URI is non-null, so the result is true.
     */
    private boolean hasNewBadHtml(String html) {
        return html == null?false:!html.equals(this.lastBadHtml);
    }

    /**
     * Final step of a track-info lookup, reached from task callbacks or error paths. The task
     * fields are cleared at once. The dialog work is posted to the main-thread handler, which
     * removes the progress dialog and then shows dialog 2.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.metadataTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio187099.this.removeDialog(3);
                    // Stream details are used only when the info is non-null and is not the object
                    // ShoutcastInfo.empty() returns; this is a reference comparison. Example: item
                    // title "Station" and song title "Hit" give "Station", two line separators,
                    // then "Hit".
                    if(shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        if(shoutcastInfo.getSongTitle().length() > 0) {
                            Radio187099.this.trackInfoTitle = item.title + nl + nl + shoutcastInfo.getSongTitle();
                        } else {
                            Radio187099.this.trackInfoTitle = item.title;
                        }

                        // Builds five lines: online when status is non-zero and offline otherwise,
                        // then current and unique listeners, peak listeners, max listeners and
                        // bitrate, each from a formatted string resource.
                        Radio187099.this.trackInfoShoutcast = (shoutcastInfo.status != 0?Radio187099.this.getString(R.string.metadata_status_online):Radio187099.this.getString(R.string.metadata_status_offline)) + nl + Radio187099.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)}) + nl + Radio187099.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(shoutcastInfo.peakListeners)}) + nl + Radio187099.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(shoutcastInfo.maxListeners)}) + nl + Radio187099.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(shoutcastInfo.bitrate)});
                    } else {
                        Radio187099.this.trackInfoTitle = item.title;
                        Radio187099.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for every lookup.
                    Radio187099.this.trackInfoArtist = "";
                    Radio187099.this.trackInfoAlbum = "";
                    Radio187099.this.trackInfoYear = "";
                    Radio187099.this.trackInfoDescription = item.description;
                    Radio187099.this.trackInfoScrollY = 0;
                    Radio187099.this.showingTrackInfo = true;
                    Radio187099.this.showDialog(2);
                    // Only the URI comparison runs here; the boolean result is discarded.
                    Radio187099.this.hasNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * The pause button shows only when the argument is true and the service plays this playlist;
     * in every other case the play button shows. Example: true is passed but the service holds
     * another playlist, so play is visible and pause is gone.
     */
    private void updatePlayPauseButtons(boolean forcePlay) {
        boolean playing;
        playing = forcePlay && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyThemeColors(int accentColor) {
        // -1 means no accent was supplied, so one is derived from the toolbar theme's colour. If
        // the theme attribute resolves to 0, the previous accentColor is kept.
        if(accentColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                this.accentColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, themeId));
            }
        } else {
            this.accentColor = accentColor;
        }

        // toolbarAccent defaults to the accent and is replaced by a tint computed against the
        // toolbar colour when a toolbar theme exists.
        this.toolbarAccent = this.accentColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            this.toolbarAccent = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, toolbarThemeId), this.accentColor);
        }

        // The accent is applied with SRC_IN to the play, pause and stop icons and as the text
        // colour of the title and time views; any view missing from the layout is skipped.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.accentColor);
        }

        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(this.accentColor);
        }

        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for type 1 that isWifiOnlyDevice is true. If all pass, the item, playlist folder
     * and type go to SetRingtoneService. Each failed check shows its own long toast.
     */
    private void setRingtone(int index, int ringtoneType) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item;
                if(this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }

                if(item != null) {
                    if(item.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if(!this.isWifiOnlyDevice() && ringtoneType == 1) {
                        // isWifiOnlyDevice returns false only when a TelephonyManager reports no
                        // phone radio, so on such a device only the ringtone type (1) is refused.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps the types 1, 2 and 4 to their names and throws IllegalArgumentException for any other
     * value. setRingtone only ever passes these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch(ringtoneType) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 4:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager.action.SAVE", (Uri)null, this, Radio187099_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187099_playlist.json");
        // The playlist is staged through the manager's static setter before the SAVE intent is
        // sent; the intent itself carries only the file name.
        Radio187099_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Creates the adapter on first call with this screen's row layout, and on later calls swaps
     * the playlist into the existing one. It then scrolls to the row saved by savePlaylistState
     * and, if a fresh launch is still waiting, may auto-play track 0 under the same rule as
     * onServiceConnected.
     */
    void refreshList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio187099);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.autoPlayPending && this.playlist != null && this.audioService != null) {
                boolean sameAsService = this.playlist.matches(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrackAt(0);
                }

                this.autoPlayPending = false;
            }
        }

    }

    /**
     * Prefers this playlist's shuffle mode, then the service's, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode mode = null;
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Writes the order to this playlist and to the service's playlist, which may be the same
     * object, and persists it as PLAYLIST_MODE in the shared "AudioActivity" preferences. The
     * toast only appears for a non-empty message; the menu items pass null to stay silent.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode playlistOrder, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = playlistOrder;
        }

        Playlist nowPlaylist = null;
        if(this.audioService != null) {
            nowPlaylist = this.audioService.getPlaylist();
        }

        if(nowPlaylist != null) {
            nowPlaylist.shuffleMode = playlistOrder;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", 0);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", playlistOrder.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Same pattern as setPlaylistOrder: the mode goes to the service, to this playlist and to
     * REPEAT_MODE in the shared preferences, with an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", 0);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Hands a freshly loaded playlist to the service without losing its place. If the service
     * already holds a different object that matches, the current index is carried over. The old
     * index is kept if it still points at the service's current item; otherwise that item is
     * looked up in the new playlist by item and then by URI. Example: the old index 4 no longer
     * matches and the item is found at 2, so the new current index is 2. A non-matching playlist
     * returns early and changes nothing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if(oldPlaylist != null) {
                Playlist.prepare();
                if(oldPlaylist != newPlaylist) {
                    if(!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int itemIndex = oldPlaylist.getCurrentIndex();
                    if(itemIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(itemIndex), this.audioService.getCurrentItem())) {
                        AudioItem oldCurrent = this.audioService.getCurrentItem();
                        if(oldCurrent != null) {
                            itemIndex = newPlaylist.indexOf(oldCurrent);
                            if(itemIndex == -1) {
                                itemIndex = newPlaylist.indexOfUri(oldCurrent.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }

                // Copies the service's playback state into the new playlist, so list rows show the
                // right playing or paused state.
                newPlaylist.state = this.audioService.getPlaybackState();
            }

            // Reached also when the service had no playlist, in which case the new one is handed
            // over without any index carry-over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }

    }

    /**
     * Moves the current index first. The item comes from the adapter, so recyclerView must already
     * be set up. Only with an item and a service does it push the playlist and send the play
     * action with TRACK_INDEX. The bind uses flag 1 (BIND_AUTO_CREATE) when no connection exists
     * yet; otherwise the UI refreshes right away.
     */
    private void playTrackAt(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Nulling the cached title view forces the next updatePlaybackUi to fetch the new
            // now-playing text.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioConnection, 1);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    /**
     * Asks the playlist manager to expand the playlist from resources. A trackless playlist is
     * staged through setCurrentPlaylist with the current shuffle mode and repeat OFF. The intent
     * carries the four resource array ids and SAVE_AFTER_EXPANDING true, and the refresh spinner
     * starts. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio187099_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio187099/radio_playlist_656641_647204_187099";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio187099_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187099_track_files);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187099_track_titles);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187099_track_descriptions);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187099_track_types);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187099_playlist.json");
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Builds share text from an item. Example: title "Song", album "A", no artist and year "1999"
     * give "Song (A, 1999)". If showsUrl is true, a space and the URI follow, and the whole is
     * wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if(item != null) {
            nowPlaying = item.title;
            // An empty title falls back to the bare URI with no album or URL suffix. If both are
            // empty the method returns "" and the callers substitute the application name.
            if(nowPlaying == null || nowPlaying.length() <= 0) {
                nowPlaying = item.uri;
                if(nowPlaying != null && nowPlaying.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean useAlbum = album != null && album.length() > 0;
                boolean useArtist = artist != null && artist.length() > 0;
                boolean useYear = year != null && year.length() > 0;
                if(useAlbum || useArtist || useYear) {
                    nowPlaying = nowPlaying + " (";
                    if(useAlbum) {
                        nowPlaying = nowPlaying + album;
                        if(useArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }

                        if(useYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if(useArtist) {
                        nowPlaying = nowPlaying + artist;
                        if(useYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if(useYear) {
                        nowPlaying = nowPlaying + year;
                    }

                    nowPlaying = nowPlaying + ")";
                }

                if(item.showsUrl()) {
                    if(nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }

                    nowPlaying = nowPlaying + item.uri;
                }
            }
        }

        return nowPlaying.length() > 0 ? this.getString(R.string.listening_to, new Object[]{nowPlaying}) : "";
    }

    /**
     * Reuses one Toast instance so quick toggles replace the text instead of queueing; the 0
     * duration is LENGTH_SHORT.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row with no position, are ignored.
        if(index >= 0) {
            this.playTrackAt(index);
        }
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
     * Request 50 returns from the write-settings screen. If the grant is now present and a request
     * is pending, the flow continues to the storage-permission step; otherwise pending state is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if(this.canWriteSettings()) {
                    if(this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                        this.setMediaWithPermission(this.permissionRequestCode, this.permissionTrackIndex);
                    }
                } else {
                    this.permissionRequestCode = -1;
                    this.permissionTrackIndex = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            switch(v.getId()) {
                case R.id.pause:
                    if(this.audioService != null) {
                        Intent pausePlayback = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(pausePlayback);
                    }
                    break;
                case R.id.play:
                    if(this.audioService != null) {
                        // Play hands this playlist to the service and starts from its current
                        // index, or 0 when there is no playlist. The PLAYER_TYPE extra matches the
                        // playerType value set on the service.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent startPlayback = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                        int startIndex = this.playlist != null?this.playlist.getCurrentIndex():0;
                        startPlayback.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", startIndex);
                        startPlayback.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
                        this.startService(startPlayback);
                    }
                    break;
                case R.id.prev:
                    // While the service plays this playlist, previous and next are sent to it.
                    // Otherwise only the local cursor moves and the list is redrawn, and a missing
                    // playlist gives a toast.
                    if(this.isPlayingThisPlaylist()) {
                        Intent previous = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(previous);
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if(this.isPlayingThisPlaylist()) {
                        Intent next = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(next);
                    } else if(this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.stop:
                    if(this.audioService != null) {
                        Intent stopPlayback = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(stopPlayback);
                    }
                    break;
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL, so the button acts as
                // a two-state switch with a toast.
                case R.id.indicator_shuffle:
                    if(this.getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing
                    // playlist or mode as OFF. Example: with no playlist, the next mode is
                    // ONE_TRACK.
                    Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null?this.playlist.repeatMode:Playlist.RepeatMode.OFF;
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
            }
        }

    }

    /**
     * The group id encodes the action and the item id carries the row index, so
     * onContextItemSelected can recover both. The info entry only appears for a non-null item. The
     * ringtone entry additionally needs isWifiOnlyDevice to be true.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem selectedItem = this.playlist.getItem(index);
            if(selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneAllowed && this.isWifiOnlyDevice()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        // An item id of -1 carries no row index, so it is passed straight to the superclass.
        if(itemId == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            String nowPlayingText = null;
            Intent intent = null;
            switch(item.getGroupId()) {
                case 1:
                    // For the three sound groups, the write-settings grant is checked first and
                    // storage permission second; each step stores the row index for the next.
                    if(this.ringtoneAllowed) {
                        if(this.canWriteSettings()) {
                            this.setMediaWithPermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationAllowed) {
                        if(this.canWriteSettings()) {
                            this.setMediaWithPermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmAllowed) {
                        if(this.canWriteSettings()) {
                            this.setMediaWithPermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // Shares the row's now-playing text, or the application name when that text is
                    // empty, as a plain-text SEND intent. Missing playlists or items only toast.
                    if(this.shareAllowed) {
                        AudioItem shareItem = null;
                        if(this.playlist != null) {
                            shareItem = this.playlist.getItem(itemId);
                            if(shareItem != null) {
                                nowPlayingText = this.buildNowPlayingText(shareItem);
                                if(nowPlayingText.length() == 0) {
                                    nowPlayingText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appLabelRes)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Stores the row as pendingItem and opens progress dialog 3; onPrepareDialog
                // starts the actual lookup.
                case 6:
                    if(this.playlist != null) {
                        AudioItem e = this.playlist.getItem(itemId);
                        if(e != null) {
                            e.trackType.isLiveStream();
                            this.pendingItem = e;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download non-live, downloadable rows, with autoplay true and
                // false respectively. A bound cache service is called directly; otherwise a
                // DOWNLOAD intent starts AudioCacheService.
                case 11:
                    if(this.playlist != null) {
                        AudioItem e = this.playlist.getItem(itemId);
                        if(e != null && e.isDownloadable() && !e.trackType.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(e.uri, false, true);
                            } else {
                                intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", e.uri);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem e = this.playlist.getItem(itemId);
                        if(e != null && e.isDownloadable() && !e.trackType.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(e.uri, false, false);
                            } else {
                                intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", e.uri);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13:
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem e = this.playlist.getItem(itemId);
                        if(e != null) {
                            this.audioCacheService.cancel(e.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both simply play the row.
                case 14:
                    this.playTrackAt(itemId);
                    break;
                case 15:
                    this.playTrackAt(itemId);
                    break;
                // Pause and stop are only sent when the row is the current item of the playlist
                // the service is playing, so acting on another row has no effect.
                case 16:
                    if(this.audioService != null && this.playlist != null) {
                        boolean nextAction = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if(nextAction) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent i = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(i);
                        }
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        boolean nextAction = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if(nextAction) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent i = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(i);
                        }
                    }
                    break;
                // Resets the row's stored progress to 0. If it is the current track being played,
                // the player is also released. The list is redrawn only when something changed.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean dataChanged = false;
                        boolean nextAction1 = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if(nextAction1) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.releasePlayer();
                            dataChanged = true;
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                        } else if(this.audioCacheService != null) {
                            dataChanged = true;
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }

                        if(dataChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file, directly through the bound service or by a DELETE
                // intent to AudioCacheService.
                case 19:
                    if(this.playlist != null) {
                        AudioItem e = this.playlist.getItem(itemId);
                        if(e != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.delete(e.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", e.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }

        return handled;
    }

    /**
     * Builds the screen, restores saved state, and then obtains the playlist in one of three ways:
     * load through the manager, build from resources, or wait for a load that is already running.
     * Volume keys, the ad banner, rotation and theme colours are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Radio187099_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            // The control bar is inflated from a stub with the radio controls layout; if inflation
            // yields nothing, the stub is hidden.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; it and the layout manager are used without null
        // checks by refreshList, playTrackAt and the receivers.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if(this.appLabelRes == -1) {
            this.appLabelRes = AppInfo.getThemeColor(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the track-info dialog content, a pending lookup, the title and the refresh
        // flags. A non-null pending item marks that a lookup must resume, which changes the load
        // age below.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.autoPlayPending = savedInstanceState == null;
        // When no load or expansion is running: an expandable playlist is loaded with a 24-hour
        // max age (86,400,000 ms), or 0 while a track-info dialog is showing or being restored. A
        // plain playlist is built from the four resource arrays and shown at once.
        if(!Radio187099_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio187099_track_types, R.array.Radio187099_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo?86400000L:0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio187099/radio_playlist_656641_647204_187099";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio187099_track_files, R.array.Radio187099_track_titles, R.array.Radio187099_track_descriptions, R.array.Radio187099_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // A load or expansion is already running, for example after a rotation, so the result
            // arrives through PlaylistManagerReceiver and only the spinner is requested.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio187099_track_types, R.array.Radio187099_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Radio187099_PlaylistManager.isLoadingOrExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // Stream 3 is STREAM_MUSIC, so hardware volume keys adjust media playback on this screen.
        this.setVolumeControlStream(3);
        AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the accent from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
        // onSaveInstanceState. Dialog 3 is the progress dialog, and cancelling it cancels the
        // lookup and removes the dialog.
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio187099.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio187099.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Radio187099.this.metadataTask != null) {
                            Radio187099.this.metadataTask.cancel(true);
                            Radio187099.this.metadataTask = null;
                            Radio187099.this.pendingItem = null;
                            Radio187099.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, keeping share visible in the toolbar.
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is recaptured on every menu creation, and a spinner requested while the menu
        // was missing is applied now.
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.progressPending) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still running after destruction is cancelled so its callback cannot show
        // dialogs for a dead activity.
        if(this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            // Saving the scroll position first lets refreshList scroll back to it after the
            // expanded playlist arrives.
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // While the service is active, the share text is its now-playing text unless that
                // equals no_track, plus the current item's URI when it shows URLs. Otherwise the
                // playlist's current item is used, and finally the application name.
                if(this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.showsUrl()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appLabelRes)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle items leave handled false, so the item is also passed to the superclass
            // after the order changes.
            case R.id.shuffle_mode_off:
                this.setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, (String)null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persisting here means the list position and current track survive even if the process is
        // stopped after pausing.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Fills each of the five sections from its field. A null or empty value hides the
            // heading, divider and text together; the title instead falls back to
            // track_has_no_title.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(valueText != null) {
                        valueText.setText(this.trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(valueText != null) {
                        valueText.setText(this.trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(valueText != null) {
                        valueText.setText(this.trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(valueText != null) {
                        valueText.setText(this.trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(valueText != null) {
                        valueText.setText(this.trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out; an
                        // immediate scrollTo could hit a shorter layout.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio187099.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Starts the lookup for pendingItem. Live streams query the stream URI only when
            // hasNewBadHtml is true and otherwise show empty info. Other items read tags from a
            // bundled asset or from the remote URI. Every path ends in showTrackInfoDialog.
            final AudioItem item = this.pendingItem;
            if(item != null) {
                if(item.trackType.isLiveStream()) {
                    if(this.hasNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {
                            @Override
                            public final void onTrackInfo(ShoutcastInfo result) {
                                Radio187099.this.showTrackInfoDialog(item, result != null?(ShoutcastInfo)result:ShoutcastInfo.empty());
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        this.metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {
                        @Override
                        public final void onTrackInfo(ShoutcastInfo result) {
                            Radio187099.this.showTrackInfoDialog(item, result instanceof ShoutcastInfo?(ShoutcastInfo)result:null);
                        }
                    };
                    // Asset path example: folder "Music" and URI "a.mp3" give "Music/a.mp3"; a
                    // null or empty folder uses "a.mp3" alone.
                    if(item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        this.metadataTask = task;

                        try {
                            String fileName = item.uri;
                            String folder = this.playlist != null?this.playlist.folder:null;
                            String assetPath = folder != null && !"".equals(folder)?folder + "/" + fileName:fileName;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the task is dropped and empty info is
                            // posted, so the progress dialog is still replaced by dialog 2.
                            ex.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio187099.this.showTrackInfoDialog(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        this.metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if(this.handler != null) {
                // Without a pending item there is nothing to fetch, so removal of the progress
                // dialog is posted.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio187099.this.removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // grantResults can be empty when the request was interrupted; only an explicit 0
                // (PERMISSION_GRANTED) in the first slot sets the sound.
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.permissionTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.permissionTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.permissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending state is cleared for every request code, granted or not.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to a stopped screen with an expandable playlist: an EXPANDED status triggers
        // expansion again, and a SAVED status reloads with the 24-hour max age.
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio187099_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the track-info dialog is showing;
     * otherwise the stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);
        // Binds only once per start cycle; serviceBindRequested blocks a second bind until onStop
        // resets it.
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", (Uri)null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
            this.bindService(bindIntent, this.audioConnection, 1);
        }

        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // them, so the pairing stays balanced.
        if(this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Radio187099.AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio187099.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Radio187099.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Brings the controls up to date right away, without waiting for the next broadcast.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the progress ticker and the blink timer and leaves the time text visible, so a
        // returning screen does not start with it hidden.
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
        if (blinkTimer != null) blinkTimer.stop();
        if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if(this.playlistExpandable && !Radio187099_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Also unbinds when a bind was requested but not yet connected.
        if(this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if(this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Nulling the cached views makes the next updatePlaybackUi and Stopped broadcast look them
        // up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means no toolbar colour; otherwise it becomes the control bar background. The accent
        // is always passed on, and -1 again means derive from the theme.
        if(color != -1) {
            this.toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions; it only reads the action name.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Applies the playlist manager's answers. Loaded or expanded playlists replace this one and
     * are synced to the service and list; not-loaded triggers an expansion; expansion errors stop
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before the playlist is replaced. The service is updated only when it
                // exists and either holds no playlist or holds one matching the old playlist, so a
                // service playing another playlist is not taken over.
                if(Radio187099.this.audioService == null || Radio187099.this.audioService.getPlaylist() != null && !Radio187099.this.audioService.getPlaylist().matches(Radio187099.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = Radio187099.this.getPlaylistOrder();
                Playlist loadedPlaylist = Radio187099_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Radio187099.this.playlist = loadedPlaylist;
                    Radio187099.this.playlist.repeatMode = repeatMode;
                    Radio187099.this.playlist.shuffleMode = order;
                    Radio187099.this.syncServicePlaylist(Radio187099.this.playlist);
                    Radio187099.this.refreshList();
                    // Only the loaded path saves right away; the expanded path relies on the
                    // SAVE_AFTER_EXPANDING extra sent by expandPlaylist.
                    Radio187099.this.savePlaylist();
                    if(updateService) {
                        Radio187099.this.audioService.setPlaylist(Radio187099.this.playlist);
                        Radio187099.this.audioService.playerType = 3;
                    }

                    Radio187099.this.updatePlaybackUi();
                    if(Radio187099.this.audioService != null && Radio187099.this.isPlayingThisPlaylist() && Radio187099.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio187099.this.blinkTimer != null) {
                        Radio187099.this.blinkTimer.stop();
                    }
                }
            } else if("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so one is expanded from resources.
                Radio187099.this.expandPlaylist();
            } else if("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if(Radio187099.this.audioService == null || Radio187099.this.audioService.getPlaylist() != null && !Radio187099.this.audioService.getPlaylist().matches(Radio187099.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio187099.this.getPlaylistOrder();
                Playlist loadedPlaylist = Radio187099_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Radio187099.this.playlist = loadedPlaylist;
                    Radio187099.this.playlist.repeatMode = repeatMode;
                    Radio187099.this.playlist.shuffleMode = shuffleMode;
                    Radio187099.this.syncServicePlaylist(Radio187099.this.playlist);
                    Radio187099.this.refreshList();
                    if(updateService) {
                        Radio187099.this.audioService.setPlaylist(Radio187099.this.playlist);
                        Radio187099.this.audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist came back.
                Radio187099.this.hideRefreshProgress();
            } else if(!"com.mivorio.dev647204.app656641.Radio187099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if("com.mivorio.dev647204.app656641.Radio187099.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String playlistStatusText = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
                    if(playlistStatusText != null) {
                        // Enum.valueOf throws on a name that is not a PlaylistStatus constant, so
                        // the status extra must be an exact constant name.
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusText);
                        switch(playlistStatus) {
                            case ERROR_EXPANDING:
                                Radio187099.this.hideRefreshProgress();
                                break;
                            default:
                                break;
                        }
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
     * Applies AudioService broadcasts to the controls. Every action is ignored unless the service
     * is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Radio187099.this.isPlayingThisPlaylist()) {
                RecyclerView.Adapter adapter;
                if("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
                    // Unknown state names are dropped before valueOf, which would otherwise throw.
                    if (!AudioService.PlaybackState.isName(stateName)) return;
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state) {
                        // Preparing shows the new title and the pause button, restarts the blink
                        // timer with the time visible, and zeroes the progress.
                        case Preparing:
                            if(Radio187099.this.audioService != null) {
                                Radio187099.this.setTrackTitle(Radio187099.this.audioService.getNowPlayingText());
                            }

                            Radio187099.this.updatePlayPauseButtons(true);
                            if(Radio187099.this.blinkTimer != null && Radio187099.this.timeCurrentView != null) {
                                Radio187099.this.blinkTimer.start();
                                Radio187099.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if(Radio187099.this.seekBar != null) {
                                Radio187099.this.seekBar.setProgress(0);
                            }

                            Radio187099.this.setTimeText("0:00");
                            break;
                        // Stopped resets progress and time, shows play and restarts the blink
                        // timer. It blanks the title unless it already reads no_track.
                        case Stopped:
                            if(Radio187099.this.seekBar == null) {
                                Radio187099.this.seekBar = (SeekBar)Radio187099.this.findViewById(R.id.seekbar);
                            }

                            if(Radio187099.this.seekBar != null) {
                                Radio187099.this.seekBar.setProgress(0);
                            }

                            Radio187099.this.setTimeText("0:00");
                            Radio187099.this.updatePlayPauseButtons(false);
                            if(Radio187099.this.blinkTimer != null && Radio187099.this.timeCurrentView != null) {
                                Radio187099.this.blinkTimer.start();
                                Radio187099.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if(Radio187099.this.statusText != null && !Radio187099.this.statusText.equals(Radio187099.this.getString(R.string.no_track))) {
                                Radio187099.this.setTrackTitle("");
                            }
                            break;
                        // Playing refreshes the full UI, which also restarts the progress ticker,
                        // then forces the pause button.
                        case Playing:
                            Radio187099.this.updatePlaybackUi();
                            Radio187099.this.updatePlayPauseButtons(true);
                            if(Radio187099.this.blinkTimer != null && Radio187099.this.timeCurrentView != null) {
                                Radio187099.this.blinkTimer.start();
                                Radio187099.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and stops the blink timer.
                        case Paused:
                            Radio187099.this.updatePlayPauseButtons(false);
                            if(Radio187099.this.blinkTimer != null) {
                                Radio187099.this.blinkTimer.stop();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so each row can reflect the new
                    // playback state.
                    adapter = Radio187099.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
                    // The time text always shows the broadcast position, defaulting to 0; the seek
                    // bar is updated only when present.
                    String timeCurrent;
                    if(Radio187099.this.seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        Radio187099.this.seekBar.setProgress(pos);
                        timeCurrent = TimeFormatter.format(pos);
                        Radio187099.this.setTimeText(timeCurrent);
                    } else {
                        int pos = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        timeCurrent = TimeFormatter.format(pos);
                        Radio187099.this.setTimeText(timeCurrent);
                    }
                } else {
                    String text;
                    // An empty or missing text becomes no_track. A non-empty text is blanked while
                    // the service is stopped and the current title is not no_track, matching the
                    // Stopped branch.
                    if("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        text = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
                        if(text != null && text.length() != 0) {
                            if(Radio187099.this.audioService != null && Radio187099.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio187099.this.statusText != null && !Radio187099.this.statusText.equals(Radio187099.this.getString(R.string.no_track))) {
                                text = "";
                            }
                        } else {
                            text = Radio187099.this.getString(R.string.no_track);
                        }

                        Radio187099.this.setTrackTitle(text);
                    } else if(!"com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)) {
                        // Errors replace the title with the broadcast message when one is present;
                        // track changes need no handling here.
                        if("com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
                            text = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
                            if(text != null) {
                                Radio187099.this.setTrackTitle(text);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Background pass that reconciles cache entries with this playlist and the service. It clears
     * cached flags whose files are gone or whose caching is off, queues auto-downloads, and sets
     * playing states. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio187099 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged;
            if(owner.playlist != null && owner.audioCacheService != null) {
                boolean keepCache = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if(owner.audioService != null) {
                    boolean playingThis = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem current = playingThis?owner.audioService.getCurrentItem():AudioItem.empty();
                    int count = owner.playlist.size();
                    dataChanged = false;

                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            // isCurrent is only meaningful when playingThis; otherwise current is
                            // AudioItem.empty().
                            boolean isCurrent = audioItem.matches(current);
                            if(owner.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A cached entry is marked not downloaded when caching is off or
                                // its file is gone. Example: caching on but the file is deleted,
                                // so isCachedFilePresent is false and the flag is cleared.
                                if(cacheItem.cached && !(keepCache && owner.isCachedFilePresent(uri))) {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    dataChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded only with auto-download on and
                                // only for downloadable, non-live items; without auto-download, a
                                // queued entry is left as is.
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current item is reset to STOPPED.
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if(playingThis && isCurrent) {
                                if(owner.audioService.isPlaying()) {
                                    if(owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if(owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-file check runs, since no item can be
                    // current.
                    int count = owner.playlist.size();
                    dataChanged = false;

                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            if(owner.audioCacheService.contains(uri) && owner.audioCacheService.getItem(uri).cached && !(keepCache && owner.isCachedFilePresent(uri))) {
                                owner.audioCacheService.setDownloaded(uri, false);
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else {
                if(owner.playlist != null) {
                    AudioCacheService cacheService = owner.audioCacheService;
                }

                dataChanged = false;
            }

            // The loop stops early once the task is cancelled, and the flag reports any change
            // made before that.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The adapter is notified only when something changed and the task was not cancelled,
            // so a task cancelled in onStop does not redraw a stopped screen.
            Boolean dataChanged = (Boolean)result;
            if(!this.isCancelled() && dataChanged.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
