/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService.
 * Commands go to the service as startService intents built from the service's own action strings,
 * and progress comes back as broadcasts that AudioServiceReceiver turns into title, time, seek bar
 * and play/pause changes. When the track resources can be expanded, the playlist is loaded,
 * expanded and saved by Radio187123_PlaylistManager, which returns its result through a static
 * current playlist plus a broadcast to PlaylistManagerReceiver. Context menu actions cover track
 * info dialogs, sharing, cache downloads and setting a track as a ringtone, notification or alarm
 * sound after a two-step permission flow. onStart binds the service and registers the receivers,
 * and onStop undoes both, so the callbacks only run between those two calls.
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
import android.widget.AdapterView;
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
 * Acts as its own click listener for the control buttons and as the item click and context menu
 * listener for the PlaylistAdapter rows created in refreshAdapter.
 */
public class Radio187123 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean debugLogging = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached, passing the key "material".
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Dialog ids for the managed dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog. WAITING_FOR_TRACK_DIALOG is shown first, and its prepare step starts the
     * lookup that later opens TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int WAITING_FOR_TRACK_DIALOG = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. The scroll key is only
     * written while the info dialog is open and its scroll view exists, so onCreate reads it with
     * a default of 0.
     */
    private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";

    /**
     * Shuffle and repeat modes are written to this named file. The list scroll index, current
     * track and player state go to getPreferences(0) instead, which is a separate file private to
     * the activity.
     */
    private static final String PREFS_FILE = "com.mivorio.dev647204.app656641.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * Assigned as the builder path of every playlist this activity builds, both the resource-built
     * one in onCreate and the one handed to the manager in expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Radio187123/radio_playlist_656641_647204_187123";
    /**
     * Name of the cache opened on the cache service as soon as it connects.
     */
    private static final String CACHE_KEY = "Radio187123_cache.dat";

    /**
     * One day. onCreate and onRestart pass it as the largest age a saved playlist may have when
     * loaded; onCreate passes 0 instead while a track info lookup or dialog is being restored.
     */
    private static final long PLAYLIST_EXPIRE_TIME_MILLISECS = 24 * 60 * 60 * 1000; // 86400000

    /**
     * Dominant swatch color from onToolbarSwatchReady, painted as the background of the controls
     * container.
     */
    private int toolbarColor;
    /**
     * Mirror of the text last put in the title view by setTrackTitle. It survives rotation through
     * saved state, and the Stopped and now-playing handlers compare it against the no_track
     * string.
     */
    private String statusText;

    /**
     * The list shown in the RecyclerView. It is replaced whole when the manager delivers a loaded
     * or expanded list, and updatePlaylist may swap it for the service's own matching object.
     */
    private Playlist playlist;
    /**
     * Set when the bind succeeds and cleared in onDestroy; every use is null-checked because
     * commands may arrive before the connection exists.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Each receiver field is non-null exactly while its receiver is registered, from onStart until
     * onStop, which keeps registration to once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHelper loadTask;

    /**
     * The running track info lookup. It is cancelled on destroy or when the waiting dialog is
     * cancelled, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Views cached lazily through findViewById. onStop and playTrackAt null trackTitleView, and
     * updateNowPlayingUi only rewrites the title while this reference is null, so nulling it is
     * how the next refresh is made to show fresh text.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    /**
     * Created in onCreate; savePreferences reads the first fully visible row from it and
     * refreshAdapter scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Inflated when TRACK_INFO_DIALOG is first created and filled each time it is prepared;
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Values shown in the track info dialog. showTrackInfo fills them, onSaveInstanceState saves
     * them, and onPrepareDialog hides each section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills the
     * view only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Track whose info is being fetched. It is saved as a parcelable, and a non-null restored
     * value makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * URI of the last stream whose lookup came back without Shoutcast info. isNewErrorHtml
     * compares against it so that the same stream is not queried again right away.
     */
    volatile String lastErrorHtml;

    /**
     * Present only while the options menu includes the refresh action; otherwise
     * showRefreshProgress records the request in progressPending so that onCreateOptionsMenu can
     * replay it.
     */
    private MenuItem refreshMenuItem;

    /**
     * playlistIsExpandable selects manager-driven loading over building from resources, and
     * needRefreshAction keeps the refresh menu item. Both are saved across rotation.
     */
    private boolean playlistIsExpandable;
    private boolean needRefreshAction;
    private boolean progressPending;
    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True only on a launch with no saved state. refreshAdapter or updatePlaylist, whichever first
     * sees both a playlist and the service, may start track 0 and then clears it.
     */
    private boolean firstLaunch;

    /**
     * These flags gate both the building and the handling of context menu groups 1 to 4, so an
     * entry can neither be shown nor acted on while its flag is false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * -1 means not yet read; onCreate fills it from AppInfo, and it names the app in share text
     * when there is nothing playing.
     */
    int appThemeId = -1;

    /**
     * Remember which ringtone action and track are waiting on a permission. The permission prompts
     * are asynchronous, so the values have to outlive the call; -1 in either means nothing is
     * pending, and every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Initial values only; applyToolbarTheme, which onCreate calls, replaces them before any view
     * is tinted.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarSwatchColor = -536870913;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound becomes true on connection. serviceStarting is set as soon as a bind is
     * requested, so onStart does not bind twice and onStop still unbinds a bind that has not
     * connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheServiceBound;
    /**
     * Current phase of the paused-time blink, flipped on each tick of progressBlinker.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that builds the activity; track info results are posted through it so
     * that dialog changes happen there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Reused by showToast so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object is taken from the reference carried by ServiceBinder; the null
            // check on the next use covers an empty reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // After connecting, the now-playing bar is brought in line with the service, the time
            // starts blinking again if this list is paused, and then the two playlists are
            // reconciled.
            updateNowPlayingUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            updatePlaylist();
        }

        @Override
        public void onServiceDisconnected(ComponentName compName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /** Defines callbacks for service binding, passed to bindService(). */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // The cache is opened under CACHE_KEY right away, so the cache calls in the context
            // menu and CacheSyncTask can use it once this connection exists.
            audioCacheService.openCache(CACHE_KEY);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The loader helper is dropped along with the connection it depended on.
            loadTask = null;
        }
    };

    /**
     * Return from the system write-settings screen. The grant is read back through
     * canWriteSettings rather than from resultCode; when it is granted the pending request
     * continues into the storage permission step, and when it is refused the pending pair is
     * cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAudioAsRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when a lookup is in flight; onCreate treats an absent
        // key as none.
        if (pendingTrackItem != null) {
            outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(SAVED_STATE_LAST_BAD7_HTML, lastErrorHtml);
        outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read live from the open dialog so that rotation brings the
            // description back at the same place; onPrepareDialog scrolls to it after layout.
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binding uses the START action with PLAYER_TYPE 3, the same player type this activity sets
     * everywhere it hands the service a playlist. For example, when a bind is already pending,
     * serviceStarting is true and no second bind is made.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The play mode is read again on every start so that a preference changed elsewhere takes
        // effect.
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // AudioServiceReceiver listens for state, now-playing text, position, track change and
        // error broadcasts from the service.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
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
        // SetRingtoneReceiver listens for the success and error broadcasts of SetRingtoneService.
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // PlaylistManagerReceiver listens for the manager's loaded, not loaded, saved, expanded
        // and error results.
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187123.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187123.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev647204.app656641.Radio187123.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redrawn at once from whatever service reference is left from before; the connection
        // callback redraws again once binding completes.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The progress updater may be queued on either view, so it is removed from both, and the
        // time view is made visible because the blinker may have stopped it mid-blink while
        // hidden.
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        if (progressBlinker != null) progressBlinker.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        // An expandable list is written back through the manager unless the manager is already
        // saving or expanding.
        if (playlistIsExpandable && !Radio187123_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when the bind has only been requested, which is why serviceStarting is
        // checked as well as serviceBound.
        if (serviceBound || serviceStarting) {
            // Detach our existing connection.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Dropping the cached views forces a fresh lookup later, and a null title view lets
        // updateNowPlayingUi set the title again. hideRefreshProgress also clears progressPending.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running is cancelled and the pending item dropped, so a late result finds
        // nothing to show.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Looks up the parent through the shared helper, passing the key "material".
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A dominant color of -1 leaves the controls background unchanged. The vibrant color goes to
     * applyToolbarTheme, where -1 means to fall back to the theme's toolbar color.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int vibrantColor) {
        if (dominantColor != -1) {
            toolbarColor = dominantColor;

            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(vibrantColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio187123_activity_title);

        // The control bar is inflated from a ViewStub. setInflatedId(-1) leaves the inflated view
        // with its own layout id, and if inflation yields no view the stub is hidden.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not cached, and each routes its clicks to onClick.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appThemeId == -1) {
            appThemeId = AppInfo.getThemeColor(this);
        }

        // isInitializing is true when a lookup was pending or the info dialog was open at save
        // time. It only affects the max age chosen for loading below.
        boolean isInitializing;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD7_HTML);

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
            isInitializing = (pendingTrackItem != null) ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
            if (statusText != null) {
                // The restored status text goes back into the title view at once, before the
                // service connects.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            isInitializing = false;
        }

        firstLaunch = savedInstanceState == null;

        // When the manager is not already loading or expanding, this instance starts the work.
        // When it is busy, the result will arrive as a broadcast, and only the flags and the
        // progress indicator are set up here.
        if (!Radio187123_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio187123_track_types, R.array.Radio187123_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // For example, a fresh launch passes one day (86400000 ms), while a restore with
                // the info dialog open passes 0 as the max age.
                long maxAge = (!showingTrackInfo && !isInitializing) ? PLAYLIST_EXPIRE_TIME_MILLISECS : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable tracks are built straight from the four resource arrays, with
                // repeat off. During onCreate neither playlist nor audioService is set yet, so
                // getPlaylistMode yields SEQUENTIAL here.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_KEY;
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Radio187123_track_files,
                        R.array.Radio187123_track_titles,
                        R.array.Radio187123_track_descriptions,
                        R.array.Radio187123_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // A fresh launch still has to work out the expandable flags, which a restore brings
            // back from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio187123_track_types, R.array.Radio187123_track_files);
            }
            if (Radio187123_PlaylistManager.isExpanding(this)) {
                // If expansion is in progress the indicator is requested now; with no menu yet,
                // showRefreshProgress just sets progressPending for onCreateOptionsMenu.
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adContainer);

        // The display rotation is recorded when the display can be obtained and stays -1
        // otherwise.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme's toolbar color until a swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs are created once per id and then prepared on each show, so content that
     * varies is filled in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Both OK and cancel clear the flag so that the saved state and
                            // onPrepareDialog see the dialog as closed.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case WAITING_FOR_TRACK_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the wait stops the lookup, drops the pending item and removes the dialog
            // so that the next show builds it afresh. With no task running, cancelling leaves the
            // pending item as it is.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface iface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(WAITING_FOR_TRACK_DIALOG);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1, 2 and 3 are the context menu group ids, mapped here to ringtone,
     * notification and alarm types. The track comes from pendingTrackIndex, and the pending pair
     * is cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The pending pair is recorded first because the rationale dialog and the system prompt finish
     * asynchronously and read it back. With the storage permission already held, the sound is set
     * at once and the pair cleared; otherwise a rationale dialog or a direct request follows.
     */
    private void setAudioAsRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int result = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The permission is requested with pendingRequestCode so that
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Radio187123.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Empty or null text is ignored, so callers may pass an optional message without checking it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled the share item is pinned to the toolbar with its own icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. A progress indicator requested
        // before the menu existed is shown now through progressPending.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Handled by the superclass overload that also takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds share text for one item: the title plus a bracket of whichever of album, artist and
     * year are present, then the URI when the item shows it. For example, title "Jazz", no album,
     * artist "Ann" and year "1999" give "Jazz (Ann, 1999)". Without a title only the URI is used,
     * and empty text returns "" instead of the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                text = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += trackAlbum;
                        if (hasArtist) {
                            text += ", " + trackArtist;
                        }
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    }
                    else {
                        if (hasArtist) {
                            text += trackArtist;
                            if (hasYear) {
                                text += ", " + trackYear;
                            }
                        }
                        else {
                            if (hasYear) {
                                text += trackYear;
                            }
                        }
                    }
                    text += ")";
                }
                if (item.showsUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Prefers the service's live now-playing text while it is active, skipping the
            // no_track placeholder, and falls back to the playlist's current item and then to the
            // app name, so the shared text is never empty.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appThemeId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                result = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            // The list position is saved before the manager re-expands the playlist.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                result = true;
                break;
            // Shuffle items leave result false, so the selection is also passed to the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            // Always answers with the no current track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play intent, so the track
                    // index refers to this list; with no playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list the service moves to the previous track.
                // Otherwise only the local cursor moves and the rows are redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle and announces the new mode in a toast.
                final Playlist.ShuffleMode currentMode = getPlaylistMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
                // current mode counts as OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * Context entries carry the track position as the item id and the action as the group id.
     * onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6; an item id of -1 or an unknown group
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
            case 1:
                // When system settings can already be written, the flow moves on to the storage
                // permission; otherwise the write-settings screen comes first and onActivityResult
                // resumes from there.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsRingtoneWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsRingtoneWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsRingtoneWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            String text = getNowPlayingText(item1);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appThemeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        item1.trackType.isLiveStream();
                        // The item is only recorded and the waiting dialog shown; onPrepareDialog
                        // starts the lookup for it.
                        this.pendingTrackItem = item1;
                        showDialog(WAITING_FOR_TRACK_DIALOG);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        // Only downloadable items that are not live streams are fetched. The bound
                        // cache service is called directly, and the intent fallback carries the
                        // same autoplay value, true here and false for group 12.
                        if (item1.isDownloadable() && !item1.trackType.isLiveStream()) {
                            final String uri = item1.uri;
                            if (audioCacheService != null) {
                                audioCacheService.download(uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", uri);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (item1.isDownloadable() && !item1.trackType.isLiveStream()) {
                            final String uri = item1.uri;
                            if (audioCacheService != null) {
                                audioCacheService.download(uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", uri);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            // Cancelling needs the bound cache service; there is no intent
                            // fallback for it.
                            audioCacheService.cancel(item1.uri);
                        }
                    }
                }
                break;
            case 14:
                playTrackAt(position);
                break;
            case 15:
                playTrackAt(position);
                break;
            case 16:
                // Pause and stop apply only when the position is the current track of the list the
                // service is playing, and autoplay is turned off first.
                if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean modified = false;
                    // For the playing track the player is released and its saved progress zeroed;
                    // for any other track only the progress is zeroed, which needs the cache
                    // service. The rows are redrawn only when something changed.
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        modified = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            modified = true;
                        }
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        final String uri = item1.uri;
                        if (audioCacheService != null) {
                            audioCacheService.delete(uri);
                        }
                        else {
                            // With no bound cache service the delete is sent as an intent instead.
                            Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case TRACK_INFO_DIALOG:
            // Each section (artist, album, year, Shoutcast, description) shows its heading, rule
            // and text only when its value is non-empty, and is hidden otherwise; the title
            // instead falls back to a placeholder string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    }
                    else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after layout, when the
                            // description has a height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case WAITING_FOR_TRACK_DIALOG:
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // A live stream is queried only when its URI differs from lastErrorHtml. The
                // stream that last gave no Shoutcast info gets empty info straight away instead of
                // a second network lookup.
                boolean isStream = item.trackType.isLiveStream();
                if (isStream) {
                    if (isNewErrorHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        final Radio187123$15 callback = new Radio187123$15(this, item);
                        final RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.pendingTrackItem = item;
                    Radio187123$16 callback = new Radio187123$16(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset tracks are opened relative to the playlist folder; for example
                            // folder "music" and URI "a.mp3" open "music/a.mp3", and an empty
                            // folder opens "a.mp3".
                            String path = (folder != null && !"".equals(folder)) ? (folder + "/" + fileName) : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch(IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) handler.post(new Radio187123$17(this, item));
                        }
                    }
                    else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no pending item, Radio187123$18 is posted through the handler.
                if (handler != null) handler.post(new Radio187123$18(this));
            }
            break;
        default:
            break;
        }
    }

    /**
     * True for a non-null URI that differs from the one stored in lastErrorHtml.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * The task and pending item are cleared at once, and the dialog work is posted to the handler.
     * The waiting dialog is removed before the info dialog is filled and shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(WAITING_FOR_TRACK_DIALOG);
                    // Empty info is recognised by identity with ShoutcastInfo.empty(). Real info
                    // adds the current song after a blank line under the title and a five-line
                    // summary of status, listeners, peak, maximum and bitrate.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String endl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + endl + endl + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + endl +
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + endl +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + endl +
                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared on each lookup and the scroll returns to
                    // the top, so nothing from a previous track shows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // A stream that gave no info is remembered, so the next request for it skips
                    // the network.
                    if ((info == null || info == ShoutcastInfo.empty()) && isNewErrorHtml(item.uri))
                        lastErrorHtml = item.uri;
                }
            });
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The header uses the track title, and the track info entry is added only when the
                // item exists. The ringtone entry also needs a phone radio.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload on restart. EXPANDED status re-expands, and SAVED reloads
        // with the one-day max age.
        if (playlistIsExpandable) {
            AdManager.refresh();

            // Examine status to determine if we need to reload.
            final PlaylistStatus status = Radio187123_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_EXPIRE_TIME_MILLISECS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback cursor are saved on every pause.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the framework is retaining an instance before returning the superclass
        // result.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * -1 means to derive the control color from the theme's toolbar color; any other value is used
     * as is. The swatch color is that color tinted against the toolbar color, and the play, pause
     * and stop icons and both text views are tinted with the control color.
     */
    private void applyToolbarTheme(int vibrantColor) {
        if (vibrantColor == -1) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                toolbarThemeColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, id));
            }
        }
        else {
            toolbarThemeColor = vibrantColor;
        }

        toolbarSwatchColor = toolbarThemeColor;
        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            toolbarSwatchColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, id), toolbarThemeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both this activity's playlist and the service's (the local variable shadows
     * the field), stores its name in PREFS_FILE, and toasts any message given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // The service and the local playlist both get the mode, and its name is saved in
        // PREFS_FILE.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The pending pair is set before the dialog. Accepting opens the system write-settings screen
     * for this package, whose return is handled in onActivityResult; declining or cancelling
     * clears the pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });

    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Below Android 6.0 there is no separate write-settings grant, so this is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPlayingCurrentPlaylist() {
        // The service counts as playing this screen's list when its playlist matches ours; false
        // while unbound or with no playlist.
        return audioService != null && this.playlist != null && this.playlist.matches(audioService.getPlaylist());
    }

    /**
     * Requires mounted external storage, a valid track index, a track that is not a live stream
     * and, for ringtones, a phone radio; each failure shows a message. SetRingtoneService gets the
     * item, the playlist folder and the sound type, and reports back through broadcasts.
     */
    private void setAudioAsRingtone(int trackIndex, int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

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
            // Only the three RingtoneManager types are accepted; any other type throws.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private void setTrackTitle(String title) {
        // The text is recorded so that it survives rotation and so that the receivers can compare
        // against it.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    // True unless the device reports that it has no phone radio.
    private boolean hasTelephony() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The local cursor moves first. The item is read from the adapter, so nothing is played when
     * the adapter has no row there or the service is not set. For example, tapping row 3 sends
     * TRACK_INDEX 3 with autoplay off.
     */
    private void playTrackAt(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the title view lets updateNowPlayingUi write the new track's title.
            trackTitleView = null;

            // An unbound service is bound with the same play intent, and the connection callback
            // refreshes the UI; a bound one refreshes at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * An empty playlist carrying the path, modes and owner is placed in the manager before the
     * intent starts. The intent gives the four resource arrays, the JSON file name and a request
     * to save after expanding, and the progress indicator stays until the expanded or error
     * broadcast arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187123.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio187123_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio187123_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187123_track_files);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187123_track_titles);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187123_track_descriptions);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187123_track_types);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187123_playlist.json");
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * The manager answers with a loaded broadcast, or with a not loaded one, which makes the
     * receiver expand instead.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        final Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187123.PlaylistManager.action.LOAD", null, this, Radio187123_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187123_playlist.json");
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187123.PlaylistManager.action.SAVE", null, this, Radio187123_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187123_playlist.json");
        // The list to save is handed over through the manager's static slot before the service
        // starts.
        Radio187123_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    void refreshAdapter() {
        if (recyclerView != null) {
            // The adapter is created once and later only given the new playlist, so the rows keep
            // their listeners.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio187123));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scrolls back to the row that savePreferences last recorded, or row 0 when nothing
            // was saved.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int position = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            // On a fresh launch track 0 starts when the service is stopped, or paused on some
            // other list. For example, a service paused on this same list keeps its place.
            if (firstLaunch && playlist != null && audioService != null) {
                boolean isPlayingCurrentList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentList)) {
                    playTrackAt(0);
                }
                firstLaunch = false;
            }
        }
    }

    private void updatePlaylist() {
        // If the service already holds a non-empty list matching ours, this activity adopts the
        // service's object so that both share one cursor and state; if the service's list is empty
        // or missing, ours is handed to it. The local variable shadows the field.
        if (playlist != null && audioService != null) {
            final Playlist playlist = audioService.getPlaylist();
            if (playlist != null && playlist.size() != 0) {
                if (this.playlist.matches(playlist)) {
                    this.playlist = playlist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
            }
            else {
                audioService.setPlaylist(this.playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            // As in refreshAdapter(), a first launch here starts track 0 unless the service is
            // playing, or paused on this list.
            if (firstLaunch) {
                if (audioService.isStopped() || audioService.isPaused() && !this.playlist.matches(playlist)) {
                    playTrackAt(0);
                }
                firstLaunch = false;
            }
        }
    }

    // Hands the reloaded playlist to the service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds the list this activity had, only state and the
                // handover apply. Otherwise the new list must match the service's or nothing is
                // handed over. The service's index is kept when its item is the one playing, and
                // is otherwise searched in the new list by item and then by URI; for example an
                // item found at 5 makes 5 current.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list copies the service's playback state before the service is given it
                // with player type 3.
                playlist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Takes the mode from this activity's playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private void savePreferences() {
        if (layoutManager != null) {
            // Saves the first fully visible row; INVALID_POSITION (-1) when nothing is fully
            // visible is stored as 0. Player state and current track are written only when a
            // playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = index != AdapterView.INVALID_POSITION ? index : 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.state.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Without a menu item the request is remembered in progressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    private void startTimeBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void stopTimeBlink() {
        // Stopping also forces the time view visible, since the blinker may have left it hidden;
        // the blinker is left as is until the time view has been found.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // Playing counts only when the service is on this list, and exactly one of the play and
        // pause buttons is visible.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        final int playVisible = playing ? View.GONE : View.VISIBLE;
        final int pauseVisible = playing ? View.VISIBLE : View.GONE;

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(playVisible);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(pauseVisible);
    }

    void updateNowPlayingUi() {
        // Does nothing unless the service plays this list. A position of -1 shows "0:00", and
        // while playing the updater is removed before being reposted one second later so that it
        // never runs twice.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1)
                    setCurrentTimeText(TimeFormatter.format(position));
                else
                    setCurrentTimeText("0:00");

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reconciles cache entries with the cache settings and the service's playback, one pass over
     * the playlist in the background. It returns whether anything changed, and onPostExecute
     * redraws the rows only then and only when the task was not cancelled. activity must be set
     * before execute, because doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio187123 activity;

        @Override
        protected final Object doInBackground(final Object... params) {
            boolean isModified = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingList = activity.playlist.matches((activity.audioService.getPlaylist()));
                    // When the service plays another list, each item is compared against
                    // AudioItem.empty(), so no row is treated as the playing track.
                    AudioItem playingItem = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isPlayingTrack = item.matches(playingItem);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                // A cached entry is kept only when caching is enabled and its file
                                // exists at the cache path; otherwise it is marked not downloaded.
                                if (ci.cached) {
                                    // Delete any cache items not being kept.
                                    boolean keepIt = keepCached
                                            && activity.audioCacheService != null
                                            && uri != null
                                            && uri.length() > 0
                                            && (new File(activity.audioCacheService.getPath(uri))).exists();
                                    if (!keepIt) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        isModified = true;
                                    }
                                }

                                CacheItem.CacheState state = ci.state;
                                // With auto download on, queued entries for downloadable tracks
                                // that are not live streams are fetched without autoplay.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingList || !isPlayingTrack) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        isModified = true;
                                    }
                                }
                            }

                            // The current track's entry follows the service: streaming or playing
                            // while it plays, paused while paused.
                            if (isPlayingList && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        isModified = true;
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        isModified = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    isModified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service only the pruning of cached entries runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).cached) {
                                // Delete any cache items not being kept.
                                boolean keepIt = keepCached
                                        && activity.audioCacheService != null
                                        && uri != null
                                        && uri.length() > 0
                                        && (new File(activity.audioCacheService.getPath(uri))).exists();
                                if (!keepIt) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    isModified = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(isModified);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(final Object result) {
            final boolean isModified = ((Boolean) result).booleanValue();
            if (!isCancelled() && isModified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this list, so events from another
     * list never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {

                    final String text = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);

                    // Unknown state names are dropped before valueOf, which would throw on them.
                    if (!AudioService.PlaybackState.isName(text)) return;
                    switch (AudioService.PlaybackState.valueOf(text)) {
                    // Preparing shows the new title and the pause button and resets the time and
                    // seek bar; Paused starts the blink, and Playing and Stopped end it.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // Stopped blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                    }

                    // Rows are redrawn after every state change so that each one reflects the
                    // current track and state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar is updated only when it is already cached; the time text is
                    // updated either way.
                    if (seekBar != null) {
                        final int value = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormatter.format(value));
                    }
                    else {
                        setCurrentTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0)));
                    }
                }
                else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. When the service is stopped and the title holds
                    // something other than no_track, the title is blanked instead.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && !(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if ("com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
                    final String message = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
                    // Errors replace the title text; a broadcast with no message changes nothing.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Both loaded and expanded results work out whether the service was on the old list before
     * replacing it; a service with no playlist counts as being on it. The new list gets repeat off
     * and the old list's shuffle mode, is synced to the service and shown. Only a loaded list is
     * saved back here, since expansion was already asked to save.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.Radio187123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final boolean isPlayingCurrentList = (audioService != null)
                        ? (audioService.getPlaylist() == null || (audioService.getPlaylist().matches(playlist)))
                        : false;
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loaded = Radio187123_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    savePlaylist();

                    if (isPlayingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.mivorio.dev647204.app656641.Radio187123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is expanded from its resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev647204.app656641.Radio187123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isPlayingCurrentList = (audioService != null)
                        ? (audioService.getPlaylist() == null || (audioService.getPlaylist().matches(playlist)))
                        : false;
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist expanded = Radio187123_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (isPlayingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The indicator is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev647204.app656641.Radio187123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev647204.app656641.Radio187123.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name it does not know; only ERROR_EXPANDING
                    // changes anything here, by hiding the progress indicator.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Registered in onStart for both SetRingtoneService results; neither action changes this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Updates the seek bar and time once and reposts itself one second later while the service
     * plays, on the seek bar if it is cached and otherwise on the time view; onStop removes it
     * from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    final int position = audioService.getPosition();
                    if (position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time view between visible and invisible, so a paused position blinks.
     * startTimeBlink starts it on pause, and stopTimeBlink restores visibility.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
}
