/*
 * Drives a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, previous and next requests to AudioService as intents, while a bound
 * reference to the service is used to read its state. The playlist comes either straight from
 * resource arrays or, when Playlist.isExpandable says so, from Radio187095_PlaylistManager, which
 * is driven by LOAD, EXPAND and SAVE intents; PlaylistManagerReceiver turns its broadcasts into a
 * new adapter playlist. AudioServiceReceiver updates the title, time text, play and pause buttons
 * and blinking from service broadcasts, but only while the service is playing this activity's
 * playlist. Binding and receiver registration happen in onStart and are undone in onStop, and
 * track info, spinner and title state is carried across re-creation in the instance-state bundle.
 * Row context menus share a track, show its metadata, or hand it to SetRingtoneService once the
 * write-settings and storage permissions are granted.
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
import android.support.v7.app.AlertDialog;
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
 * Handles its own button clicks plus the playlist adapter's row clicks and row context-menu
 * requests; throughout the class a row's adapter position is used directly as the playlist index.
 */
public class Radio187095
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean isFirstStart = true;

    /**
     * Last toolbar color delivered by onToolbarSwatchReady and used as the controls background; a
     * -1 from that callback leaves both the field and the background unchanged.
     */
    private int toolbarColor;
    // Preferences constants
    private static final String PREFS_NAME = "com.mivorio.dev647204.app656641.AudioActivity";
    /**
     * These three keys go into the activity-private preferences from getPreferences:
     * savePlaylistPosition writes them, and updateAdapter reads the list index back to restore the
     * scroll position.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    /**
     * Despite the key name, the stored value is the name of the playlist's state enum constant,
     * not a time offset.
     */
    private static final String PREFS_PLAY_POSITION = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    /**
     * Written as enum names by setPlaylistMode and setRepeatMode into the PREFS_NAME preferences
     * file, which is a different file from the one used for the list index keys.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    // Intent request codes (for onActivityResult requestCode argument)
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Keys for the instance-state bundle: onSaveInstanceState writes each of them and onCreate
     * reads them back into the matching fields.
     */
    private static final String ARG_LAST_BAD_TRACK_HTML = "LastBad7Html";
    /**
     * Under this key the AudioItem whose track info was being fetched is stored as a Parcelable;
     * finding it on restore makes onCreate load the playlist with a maximum file age of 0.
     */
    private static final String ARG_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Saved showingTrackInfo flag; when true on restore it also makes the playlist load pass a
     * maximum file age of 0.
     */
    private static final String ARG_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Texts last placed in the track info dialog, restored so onPrepareDialog can refill dialog 2
     * after re-creation without fetching again.
     */
    private static final String ARG_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String ARG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String ARG_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String ARG_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String ARG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String ARG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Scroll offset of the track info scroll view; it is written only while dialog 2 is showing
     * and defaults to 0 on restore.
     */
    private static final String ARG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Saves refreshInProgress, which means a spinner was requested before the refresh menu item
     * existed and must be shown once the menu is built.
     */
    private static final String ARG_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Whether the options menu keeps its refresh entry; onCreateOptionsMenu removes the entry when
     * this is false.
     */
    private static final String ARG_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String ARG_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Text last placed in the title view by setTrackTitle, restored and re-applied in onCreate so
     * the title survives re-creation.
     */
    private static final String ARG_STATUS_TEXT = "StatusText";

    // Local storage for parameters passed to the SetRingtoneService
    private int pendingPermissionType = -1;
    /**
     * With pendingPermissionType this remembers a ringtone request across the permission and
     * settings round trips: the type holds the menu group 1 to 3, reused as the permission request
     * code, and this holds the playlist index. -1 in either means nothing is pending; the dialogs'
     * negative and cancel paths and onRequestPermissionsResult reset both.
     */
    private int pendingPermissionCode = -1;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // The playlist we are displaying
    private Playlist playlist;


    // For showing messages quickly
    private Toast toast = null;

    // Control colors
    private int primaryColor = 0xdfffffff;
    /**
     * Recomputed in applyThemeColors from the toolbar theme and primaryColor; it starts equal to
     * primaryColor.
     */
    private int tintColor = 0xdfffffff;

    // The audio playback service
    private AudioService audioService;
    /**
     * serviceBound becomes true once onServiceConnected runs, while serviceBinding marks a
     * bindService call already made; onStart binds only when both are false, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // The audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Filled only by cacheServiceConnection; while it is null the cache context actions fall back
     * to starting AudioCacheService with DOWNLOAD or DELETE intents, and cancel does nothing.
     */
    private boolean cacheBound = false;
    private CacheHelper serviceRef;

    /**
     * These flags decide which context menu entries appear and which context actions run:
     * ringtone, notification and alarm entries start disabled and sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item, pinned to the toolbar with a share
     * icon, or removes it.
     */
    private boolean showShareAction = true;
    private TextView currentTimeView;
    /**
     * Visibility that the next blink tick applies to the time text; the tick flips it after
     * applying it.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    /**
     * Used to post dialog removal and display from the track info paths rather than doing them
     * inside the current call.
     */
    private final Handler handler = new Handler();
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;
    /**
     * The three receivers are created and registered in onStart only while their field is null and
     * are unregistered and nulled in onStop, so each start registers each receiver once.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * Root view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; onContextItemSelected sets it before showDialog(3),
     * and it is cleared when the info is shown, when an asset fails to open, when the dialog is
     * cancelled, or in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch, cancelled with interruption by onDestroy or by cancelling the
     * progress dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last item whose metadata came back empty; hasChangedHtml compares against it so
     * that a live stream with no info is not fetched again on the next request.
     */
    volatile String lastErrorHtml;

    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * True when the playlist comes from Radio187095_PlaylistManager instead of directly from
     * resource arrays; it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for an activity created without saved state; whichever of onServiceConnected and
     * updateAdapter first sees both a playlist and a bound service decides whether track 0 starts
     * and then clears it.
     */
    private boolean needsInitialLoad;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and back to false by the next onPause.
     */
    private boolean retainingInstance;

    // The RecyclerView and LayoutManager
    protected RecyclerView recyclerView;
    /**
     * Also queried by savePlaylistPosition for the first fully visible row and by updateAdapter to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    private int lastRotation = -1;

    /**
     * Refresh item captured during the last options menu build, or null when the menu is not built
     * yet or the refresh entry was removed; the spinner helpers act on it only when it is
     * non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was null, so onCreateOptionsMenu shows
     * the spinner when the menu arrives; showRefreshSpinner and hideRefreshSpinner clear it once
     * handled.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should show track info; onPrepareDialog fills the dialog only when it is
     * set, and both ways of closing the dialog clear it.
     */
    boolean showingTrackInfo;

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current blinkVisible value and then flips it, so starting from
            // false the first tick hides the time and the second shows it; with no time view
            // nothing changes and the flag does not flip.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 from the service means no position: the time text shows 0:00 and the seek
                    // bar is still given -1.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The runnable reschedules itself one second later only while the service
                    // reports playing, so a pause or stop ends the loop; refreshPlaybackUi
                    // restarts it and onStop removes it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time text changes, and the next run is posted on
                    // the time view instead of the seek bar.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getThemeColor, and the share texts
     * pass it to AppInfo.getAppName.
     */
    int themeColor = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio187095_activity_title);

        // Inflate our version of the music controls layout
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        // The ViewStub is replaced by the radio controls layout; NO_ID lets the inflated root keep
        // its own id, and the stub is hidden only when inflation returns no view.
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(ViewStub.NO_ID);
            View inflatedView = vs.inflate();
            if (inflatedView == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and cached; updatePlayButtons repeats the lookup for play
        // and pause later if a field is still null.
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

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        // Becomes true when a pending track info item was saved; together with showingTrackInfo it
        // makes the playlist load below pass a maximum file age of 0.
        boolean restoreGettingTrackItem = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(ARG_SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(ARG_LAST_BAD_TRACK_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(ARG_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                restoreGettingTrackItem = true;
            }
            trackInfoTitle = savedInstanceState.getString(ARG_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(ARG_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(ARG_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(ARG_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(ARG_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(ARG_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(ARG_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(ARG_STATUS_TEXT);
            // The restored title is applied right away so it shows before any service broadcast
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(ARG_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(ARG_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(ARG_PLAYLIST_IS_EXPANDABLE);
        }

        // A null bundle means a fresh launch, the only case in which the first track may start on
        // its own.
        needsInitialLoad = savedInstanceState == null;
        // When the manager is still loading, no new request is made here; the playlist arrives
        // later through the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast handled by
        // PlaylistManagerReceiver.
        if (Radio187095_PlaylistManager.isLoading(this)) {
            // If the activity was re-created while the PlaylistManager is loading the playlist, then
            // set the playlistExpandable flag if this is a brand new instance of the Activity
            if (savedInstanceState == null) {
                // Only a brand-new instance recomputes expandability here; a re-created one keeps
                // the flags restored from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio187095_track_types, R.array.Radio187095_track_files);
            }

            // If the PlaylistManager is currently expanding the playlist, show the indeterminate progress
            // spinner in the toolbar.
            if (Radio187095_PlaylistManager.isExpanding(this)) {
                // If the menu is not built yet, showRefreshSpinner only records the request and
                // onCreateOptionsMenu shows the spinner later.
                showRefreshSpinner();
            }
        } else {
            // If the playlist was not loading, then initialize the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio187095_track_types, R.array.Radio187095_track_files);
            if (playlistExpandable) {
                // If the playlist is expandable, show the refresh action and load the playlist
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed to the manager as the
                // maximum age of the saved playlist file; 0 is passed instead when the activity
                // comes back around a track info dialog or fetch.
                long maxAgeMillis = 24 * 60 * 60 * 1000; // 24 hours
                if (showingTrackInfo || restoreGettingTrackItem) {
                    // Re-created while showing or downloading track info
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis); // Load saved playlist or expand it
            } else {
                // Build the playlist directly from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio187095/radio_playlist_656641_647204_187095";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio187095_track_files,
                        R.array.Radio187095_track_titles,
                        R.array.Radio187095_track_descriptions,
                        R.array.Radio187095_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = defaultPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC); // set volume controls to music stream

        // Load the banner ad
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation time is stored in lastRotation.
            lastRotation = display.getRotation();
        }

        // Apply the theme colors now
        applyThemeColors(-1);
    }

    /**
     * -1 means derive the primary color from the toolbar theme attribute, keeping the previous
     * color if that attribute resolves to 0; any other value, as sent by onToolbarSwatchReady, is
     * used directly. The primary color tints the play, pause and stop icons and colors the title
     * and time text.
     */
    private void applyThemeColors(int toolbarNewColor) {
        if (toolbarNewColor == -1) {
            int themeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeIndex != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, themeIndex));
            }
        } else {
            primaryColor = toolbarNewColor;
        }
        // tintColor starts equal to primaryColor and is recomputed from the toolbar theme whenever
        // that theme resolves.
        tintColor = primaryColor;
        int themeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeIndex != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, themeIndex), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Publishes a newly built playlist with automatic expansion, default shuffle and repeat off as
     * the manager's current playlist, then asks the manager to expand the four resource arrays and
     * save the result to Radio187095_playlist.json. PlaylistManagerReceiver adopts the expanded
     * list and hides the spinner on PLAYLIST_EXPANDED, or hides it on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio187095_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio187095/radio_playlist_656641_647204_187095";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = defaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The shared current playlist is replaced before the intent is sent, so it is already in
        // place when the manager handles the request.
        Radio187095_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187095_track_files);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187095_track_titles);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187095_track_descriptions);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187095_track_types);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187095_playlist.json");
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Begin showing activity progress spinner
        showRefreshSpinner();
    }

    /**
     * Asks the manager to load Radio187095_playlist.json with the given maximum age;
     * PlaylistManagerReceiver adopts the result on PLAYLIST_LOADED and starts an expand on
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxFileAgeMilliseconds) {
        // Request the PlaylistManager load the playlist
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.action.LOAD", null, this,
                Radio187095_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187095_playlist.json");
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMilliseconds);
        startService(intent);
    }

    /**
     * Shuffle mode given to every playlist that is built or adopted here; because SEQUENTIAL is
     * assigned first, the value returned is SEQUENTIAL.
     */
    private Playlist.ShuffleMode defaultPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;

        // Sequential playlist mode by default
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;

        // Then if we have a playlist, use its mode
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else {
                // Otherwise if we have an audio service, get its mode
                if (audioService != null) {
                    playlistMode = audioService.getShuffleMode();
                } else {
                    // Finally if we don't have a service, use the default mode
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return playlistMode;
    }

    /**
     * Shows exactly one of play and pause: pause while the service is playing this activity's
     * playlist, play otherwise, so a service busy with another playlist still shows play on this
     * screen.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();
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
     * Looks up and caches the time view on first use; onStop clears the title view and seek bar
     * fields but not this one.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so onSaveInstanceState still saves the
     * latest text.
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
     * Pulls title, time and button state from the bound service; it returns early unless the
     * service is bound and playing this activity's playlist.
     */
    void refreshPlaybackUi() {
        if (audioService == null || !isPlayingPlaylist()) {
            return;
        }

        if (audioService.isActive()) {
            // The title is read from the service only when the cached view is null, which
            // playTrack and onStop arrange by clearing it; otherwise title changes arrive through
            // NOW_PLAYING_TEXT_CHANGED broadcasts.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }

            // Removing before posting keeps at most one pending position update even if this
            // method runs repeatedly.
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    currentTimeView.removeCallbacks(positionUpdater);
                    currentTimeView.postDelayed(positionUpdater, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayButtons(audioService.isPlaying());
    }

    //---------------------------------
    // Request storage permission handling

    private void requestStoragePermission(int index, int item) {
        // Save the parameters
        pendingPermissionType = index;
        // Both values are remembered so onRequestPermissionsResult and onActivityResult can finish
        // the request after the system returns.
        pendingPermissionCode = item;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Menu groups 1, 2 and 3 map to ringtone types 1, 2 and 4; for example the alarm entry
            // on row 5 ends in setAsRingtone(5, 4).
            switch (index) {
                case 1:
                    // Ringtone
                    setAsRingtone(item, 1);
                    break;

                case 2:
                    // notification sound
                    setAsRingtone(item, 2);
                    break;

                case 3:
                    // alarm sound
                    setAsRingtone(item, 4);
                    break;
            }
            // Reset the parameters
            pendingPermissionType = -1;
            pendingPermissionCode = -1;
        } else {
            // When the user has refused before, an explanation dialog comes first; only its OK
            // button issues the request, using the pending group as the request code, and the
            // other button or a cancel clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio187095.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:
                                        // Reset the parameters
                                        pendingPermissionType = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Reset the parameters
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                            }
                        }
                );
                return;
            }

            // The group index doubles as the request code, which is why onRequestPermissionsResult
            // switches on 1, 2 and 3.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    index);
        }
    }

    /**
     * Shows the explanation dialog; OK opens the system write-settings screen for this package
     * with REQUEST_WRITE_SETTINGS, and onActivityResult continues with the storage permission if
     * access is granted on return.
     */
    private void requestWriteSettingsPermission(int index, int item) {
        pendingPermissionType = index;
        pendingPermissionCode = item;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                // Reset the parameters
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Reset the parameters
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 there is no separate write-settings grant, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings return is handled: with access now allowed and both pending
        // values still set, the storage step runs next; without access both pending values are
        // cleared.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Request storage permission if needed, then process
                    // the pendingPermissionType and pendingPermissionCode conditions.
                    if (pendingPermissionType != -1 && pendingPermissionCode != -1) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionCode);
                    }
                }
                else{
                    // Reset the parameters
                    pendingPermissionType = -1;
                    pendingPermissionCode = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Each case maps a request code back to a ringtone type, as requestStoragePermission does;
        // an empty result array means the request was interrupted and nothing is set.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, 1);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, 2);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the parameters
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Both buttons share one click listener that tells them apart by its which argument;
     * dismissing the dialog without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    //---------------------------------
    // Playback methods

    private boolean isPlayingPlaylist() {
        // True only when both exist and the service's playlist matches ours by Playlist.matches;
        // other methods use this to choose between commanding the service and moving the local
        // selection.
        if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the track locally, then hands our playlist to the service and sends a play intent
     * with the index; if the service is not bound yet it also binds with the same intent,
     * otherwise the UI refreshes at once. Nothing is sent when the adapter has no item at the
     * index or the service is null.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", trackIndex);

                startService(intent);
                // Clearing the cached title view makes the next refreshPlaybackUi re-read the
                // now-playing text from the service.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play resumes at the playlist's current index, or 0 without a playlist; the service
            // gets our playlist first so that index refers to it.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);

                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next command the service only when it is playing this playlist;
                // otherwise they just move the local selection and redraw the list, or show a
                // toast when there is no playlist.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        // Notify the adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        // Notify the adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes based on the playlist's current mode,
                // using defaultPlaylistMode when there is no playlist.
                Playlist.ShuffleMode mode = playlist != null ? playlist.shuffleMode : defaultPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Currently off, so play shuffled
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Currently shuffled, so play sequential
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Advance to the next repeat mode
                Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // announced by a toast; without a playlist the cycle starts from OFF.
                switch (currentMode) {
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
     * Reuses one Toast so rapid messages replace each other instead of queueing; null or empty
     * messages are ignored.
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
     * Applies the mode to both our playlist and the service's playlist, which need not be the same
     * object, then stores the enum name with commit, which writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastText) {
        // Apply the shuffle mode to our playlist and the service's playlist
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist mainPlaylist = null;
        if (audioService != null) {
            mainPlaylist = audioService.getPlaylist();
        }

        if (mainPlaylist != null) {
            mainPlaylist.shuffleMode = newMode;
        }

        // Save it to our shared preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service is told through setRepeatMode while our playlist field is set directly, and the
     * choice is stored the same way as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        // Apply the repeat mode to the service and our playlist
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // Save it to our shared preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the background an expandable playlist is refreshed: an EXPANDED status
        // starts a new expand, a SAVED status reloads the file with the one-day limit of
        // 86,400,000 ms, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio187095_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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
    protected void onDestroy() {
        // Cancels any metadata fetch and drops the pending item and the service reference.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and current track are saved each time the activity leaves the
        // foreground.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, and, with a playlist,
     * its state name and current index; updateAdapter scrolls back to the stored row.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, index);
                    if (playlist != null) {
                        String name = playlist.state.name();
                        editor.putString(PREFS_PLAY_POSITION, name);
                        index = playlist.getCurrentIndex();
                        editor.putInt(PREFS_CURRENT_TRACK, index);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present, so its absence on restore means no fetch
        // was under way.
        if (pendingTrackItem != null) {
            outState.putParcelable(ARG_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(ARG_LAST_BAD_TRACK_HTML, lastErrorHtml);
        outState.putBoolean(ARG_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while dialog 2 is showing;
        // otherwise no offset is written and restore falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt(ARG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(ARG_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(ARG_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(ARG_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(ARG_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(ARG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(ARG_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(ARG_START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(ARG_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(ARG_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(ARG_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Attempt to get current PlayerType
        playerType = PodcastPreferences.getPlayMode(this);

        // Binding is skipped while a bind is pending or done; the START intent carries player type
        // 3, the same value this activity assigns to the service everywhere.
        if (!serviceBound && !serviceBinding) {
            // Bind to the services
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, pairing with the
        // unregister-and-null in onStop.
        if (audioReceiver == null) {
            // Set up the broadcast receivers
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Register the broadcast receiver in case we set custom ringtone
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Register the broadcast receiver to receive playlist broadcasts
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refresh based on current playback state (which may have changed while we were stopped)
        refreshPlaybackUi();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the position loop and the blinking and forces the time visible, so a blink cannot
        // leave it hidden.
        if (seekBar != null) seekBar.removeCallbacks(positionUpdater);
        if (currentTimeView != null) currentTimeView.removeCallbacks(positionUpdater);
        if (blinker != null) blinker.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        // Start the playlist manager service to save the playlist (only if playlist is expandable)
        if (playlistExpandable) {
            // An expandable playlist is handed to the manager for saving unless a save is already
            // under way.
            if (!Radio187095_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding also covers a bind still in flight, and both flags reset so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            // Unbind from the service
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister receivers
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

        // Clearing the cached views forces fresh lookups after a restart, and the spinner is
        // removed from the menu item.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Publishes our playlist as the manager's current playlist and asks it to write
     * Radio187095_playlist.json.
     */
    private void savePlaylist() {
        // Request the PlaylistManager save our playlist
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.action.SAVE", null, this,
                Radio187095_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187095_playlist.json");

        Radio187095_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Entries carry the playlist index as item id and the action as group id, which
        // onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. An invalid index gets no entries at all.
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {

                AudioItem item = playlist.getItem(itemIndex);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry appears only on devices with a phone radio, as reported by
                // hasTelephony.
                if (this.ringtoneAllowed && hasTelephony()) {
                    // Ringtones can only be set on a phone
                    menu.add(1, itemIndex, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (this.notificationSoundAllowed) {
                    menu.add(2, itemIndex, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmSoundAllowed) {
                    menu.add(3, itemIndex, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareAllowed) {
                    menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes are ignored; any other row click restarts playback at that row through
        // playTrack.
        if (itemIndex >= 0) {
            // Start a new playback session
            playTrack(itemIndex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar with a share icon when sharing is shown, and
        // removed from the menu otherwise.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here so later spinner calls can reach it, and a spinner
        // requested before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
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
            case R.id.share:
                handled = true;

                // With an active service the text is built from its now-playing title and, if the
                // item allows it, its URI; otherwise from the playlist's current item; failing
                // both, a listening line with the app name. Example: title Morning Show with a
                // shareable item gives listening_to(Morning Show) followed by a space and the URI.
                String statusText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        statusText = buildNowPlayingText(currentItem);
                    }
                }

                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(sendIntent);
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh:
                handled = true;
                savePlaylistPosition();
                expandPlaylist();
                break;

            // The shuffle entries leave handled false, so the selection is also passed on to the
            // superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            // This entry only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index and the group id the action; an id of -1 or an
        // unlisted group goes to the superclass.
        int id = item.getItemId();
        boolean handled = false;

        if (id != -1) {
            handled = true;

            switch (item.getGroupId()) {
                // Ringtone, notification and alarm first need the write-settings grant, then the
                // storage permission; the group number travels on as the pending type.
                case 1: // Ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1 /* RINGTONE TYPE*/, id /* ITEM INDEX*/);
                        } else {
                            requestWriteSettingsPermission(1 /*RINGTONE TYPE*/, id /* ITEM INDEX*/);
                        }
                    }
                    break;

                case 2: // Notification sound
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2 /* RINGTONE TYPE*/, id /* ITEM INDEX*/);
                        } else {
                            requestWriteSettingsPermission(2 /*RINGTONE TYPE*/, id /* ITEM INDEX*/);
                        }
                    }
                    break;

                case 3: // Alarm sound
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3 /* RINGTONE TYPE*/, id /* ITEM INDEX*/);
                        } else {
                            requestWriteSettingsPermission(3 /*RINGTONE TYPE*/, id /* ITEM INDEX*/);
                        }
                    }
                    break;

                case 4: // Share
                    if (shareAllowed) {
                        // The share text comes from buildNowPlayingText for the chosen row; an
                        // empty result falls back to a listening line with the app name.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem actionItem = playlist.getItem(id);
                            if (actionItem != null) {
                                String sendText = buildNowPlayingText(actionItem);
                                if (sendText.length() == 0) {
                                    sendText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6: // Track info
                    if (playlist != null) {
                        AudioItem actionItem = playlist.getItem(id);
                        if (actionItem != null) {
                            actionItem.trackType.isLiveStream();
                            // The item is stored for onPrepareDialog, which starts the fetch when
                            // progress dialog 3 is prepared.
                            pendingTrackItem = actionItem;
                            showDialog(3); // Shows progress dialog, then fetches and shows track info dialog 2
                        }
                    }
                    break;

                case 11: // Cache play
                    if (playlist != null) {
                        AudioItem actionItem = playlist.getItem(id);
                        if (actionItem != null) {
                            // Only downloadable items that are not live streams are cached; with
                            // the cache service bound it is called directly, otherwise a DOWNLOAD
                            // intent starts the service with AUTOPLAY true.
                            if (actionItem.isDownloadable() && !actionItem.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(actionItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", actionItem.uri); // URL of source
                                    intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 12: // Cache
                    if (playlist != null) {
                        AudioItem actionItem = playlist.getItem(id);
                        if (actionItem != null) {
                            // Same as the case above, but downloads without autoplay.
                            if (actionItem.isDownloadable() && !actionItem.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(actionItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", actionItem.uri); // URL of source
                                    intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13: // Cache Cancel
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem actionItem = playlist.getItem(id);
                        if (actionItem != null) {
                            audioCacheService.cancel(actionItem.uri);
                        }
                    }
                    break;

                case 14: // Switch to Remote Playback
                    // Both playback-switch entries simply replay the row through playTrack.
                    playTrack(id);
                    break;

                case 15: // Switch to Local File Playback
                    playTrack(id);
                    break;

                case 16: // Shoutcast Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop apply only when the service plays this playlist and the
                        // row is its current track.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // Shoutcast Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: // Playlist remove offline copy
                    // For the current track the player is released before the cache progress is
                    // set to 0; for any other row only the progress is reset, which needs the
                    // cache service. The list redraws when either path ran.
                    if (audioService != null && playlist != null) {
                        boolean fileRemoved = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            fileRemoved = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            fileRemoved = true;
                        }
                        if (fileRemoved) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19: // Cache clear
                    // Cache clear deletes through the bound service when available, otherwise
                    // through a DELETE intent.
                    if (playlist != null) {
                        AudioItem actionItem = playlist.getItem(id);
                        if (actionItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(actionItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", actionItem.uri); // URL of source
                                startService(intent);
                            }
                        }
                    }
                    break;

                default: // Pass it to the ancestor
                    handled = false;
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    //-------------------------------------------
    // Helper methods

    private String ringtoneTypeName(int type) {
        // Maps ringtone types 1, 2 and 4 to display names for the toasts; any other value throws
        // IllegalArgumentException.
        String ringtoneName;
        switch (type) {
            case 1:
                ringtoneName = getString(R.string.ringtone);
                break;

            case 2:
                ringtoneName = getString(R.string.notification_sound);
                break;

            case 4:
                ringtoneName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneName;
    }

    private void setAsRingtone(int itemNumber, int type) {
        // Checks in order that external storage is mounted, a playlist exists, the index is valid,
        // the item is not a live stream, and for type 1 that the device is a phone; each failed
        // check shows its own toast, and only when all pass does SetRingtoneService receive the
        // item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemNumber)) {
                    item = playlist.getItem(itemNumber);
                }
                if (item != null) {
                    boolean isLiveStream = item.trackType.isLiveStream();
                    if (isLiveStream) {
                        // A live stream can't be used as a ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // With no TelephonyManager the device counts as a phone; otherwise PHONE_TYPE_NONE, such
        // as on a Wi-Fi-only tablet, counts as not a phone.
        if (tm == null) {
            // Without a telephony manager, assume the device is a phone
            return true;
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    //---------------------------------
    // Audio service methods

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Takes the service object from the binder's reference, refreshes the UI, and starts
        // blinking when our playlist is paused in the service.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // The connection with the service has been established
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // show blinking time
                    startBlinking();
                }
            }

            // Update our playlist if the old one exists in our service
            if (playlist != null && audioService != null) {
                // A non-empty service playlist that matches ours replaces our instance so both
                // share one object and the adapter shows its state; a missing or empty one
                // receives ours; a non-matching non-empty one is left alone.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Assign our playlist as the service list (it is empty)
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // This plays the first track once for a freshly created activity. updateAdapter
                // clears the same flag, so whichever of the two first sees both a playlist and a
                // service decides whether to start playback.
                if (needsInitialLoad) {
                    boolean playingService = playlist.matches(audioService.getPlaylist());
                    // && binds tighter than ||: playback starts when the service is stopped, or
                    // when it is paused on a different playlist; a paused session of this playlist
                    // is left to resume.
                    if (audioService.isStopped() || audioService.isPaused() && !playingService) {
                        playTrack(0 /*track*/);
                    }
                    needsInitialLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The connection with the service has been unexpectedly lost
            serviceBound = false;
        }
    };

    /**
     * Class for interacting with the main interface of the cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cache file for this screen is opened as soon as the cache service connects.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.openCache("Radio187095_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceRef = null;
        }
    };

    /**
     * Creates the adapter on the first call with the radio row layout, or hands the playlist to
     * the existing one, then scrolls to the row saved by savePlaylistPosition.
     */
    void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // Configure the adapter
                recyclerView.setAdapter(new PlaylistAdapter(Radio187095.this, this,
                        this, playlist, R.layout.audio_list_row_radio187095));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the last list position
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt(PREFS_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Same first-play rule as onServiceConnected; the flag clears only once a service is
            // present, so a playlist that arrives before the bind leaves the decision to the
            // connection callback.
            if (needsInitialLoad) {
                if (playlist != null && audioService != null) {
                    // If the service is already playing the playlist, then leave it alone
                    boolean playingService = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playingService) {
                        playTrack(0 /*track*/);
                    }
                    needsInitialLoad = false;
                }
            }
        }
    }

    //---------------------------------
    // Helper methods

    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Every read goes through this activity reference, so it has to be assigned before the
         * task runs.
         */
        Radio187095 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Reconciles cache entries with files and playback: a cached entry whose file is gone,
            // or with caching disabled, is marked not downloaded; queued entries start downloading
            // when auto-download is on; stale PLAYING or STREAMING marks reset to STOPPED; the
            // current track gets STREAMING, PLAYING or PAUSED. Returns true if anything changed.
            boolean itemsChanged = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean isEnabled = CachePreferences.isCachingEnabled();
                boolean isAutoCacheEnabled = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isPlaying = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // Only when our playlist is playing is the service's current item used for
                    // matching rows; otherwise AudioItem.empty() is matched against.
                    AudioItem currentItem = isPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The loop checks isCancelled, so the cancel in onStop ends it between rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingTrack = item.matches(currentItem);
                            if (this.activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // Example: with caching disabled the inner test is false for every
                                // cached entry, so each one is marked not downloaded.
                                if (cacheItem.cached && !(isEnabled && this.activity.isCachedFileAvailable(uri))) {
                                    // File was removed
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    itemsChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (isAutoCacheEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Item is waiting to be downloaded
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isPlayingTrack)) {
                                    // Item is marked as playing, but it is not the current track
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }

                            if (isPlaying && isPlayingTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        itemsChanged = true;
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        itemsChanged = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file-existence check runs.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.contains(uri)
                                    && this.activity.audioCacheService.getItem(uri).cached
                                    && !(isEnabled && this.activity.isCachedFileAvailable(uri))) {
                                // File was removed
                                this.activity.audioCacheService.setDownloaded(uri, false);
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }
            return itemsChanged;
        }

        @Override
        protected final void onPostExecute(Boolean itemsChanged) {
            // The list redraws only when something changed and the task was not cancelled.
            if (!isCancelled() && itemsChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist.
            boolean isPlaying = isPlayingPlaylist();

            if (isPlaying) {
                if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);

                    // State names that isName rejects are dropped before valueOf, which throws for
                    // names that are not constants.
                    if (!AudioService.PlaybackState.isName(stateString)) return;
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing reads the now-playing text, shows pause, and resets the seek
                        // bar and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        // Stopped resets the position and clears the title unless it already shows
                        // the no_track text.
                        case Stopped:
                            resetPosition();
                            updatePlayButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle(""); // Clear
                            }
                            break;

                        // Playing restarts the position updates through refreshPlaybackUi and ends
                        // any blinking.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;

                        // Paused shows play and blinks the time text.
                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Update state in the recycler view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws all rows so their state indicators follow.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a non-empty one is blanked while the service
                    // is stopped and the title holds something other than no_track, matching the
                    // clearing done on Stopped.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        // Keep the title blank once playback has stopped and the title was cleared
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do for track changes
                } else if ("com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
                    // The error text replaces the title.
                    String message = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message); // Puts the error text in the title area.
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service receives the playlist directly only when it exists and holds no
                // playlist or one matching the current one; a service playing another playlist is
                // left alone.
                boolean updateService = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }

                // A loaded playlist always starts with repeat off and the default shuffle mode,
                // whatever the saved file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = defaultPlaylistMode();
                Playlist loadedPlaylist = Radio187095_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // After syncing and showing it, the loaded playlist is sent straight back for
                    // saving.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Show blinking time
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start the PlaylistManager expand
                expandPlaylist();
            } else if ("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update service playlist if applicable
                boolean updateService = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = defaultPlaylistMode();
                Playlist expandedPlaylist = Radio187095_PlaylistManager.getCurrentPlaylist();

                // Unlike the loaded case, the expanded playlist is not saved again here; the
                // expand request already set SAVE_AFTER_EXPANDING.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stop showing activity progress spinner
                hideRefreshSpinner();
            } else if ("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev647204.app656641.Radio187095.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect, clearing the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        // Format is: Track Title (year, album, artist) followed by the URI if it may be shared
        String nowPlayingText;
        // Example: title Song, year 1999, no album, artist Band gives Song (1999, Band), then a
        // space and the URI if showsUrl is true; with no title the URI alone is used.
        if (item != null) {
            nowPlayingText = item.title;

            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String year = item.year;
                boolean yearIsSet = year != null && year.length() > 0;
                String album = item.album;
                boolean albumIsSet = album != null && album.length() > 0;
                String artist = item.artist;
                boolean artistIsSet = artist != null && artist.length() > 0;
                // The parenthesis is added only when at least one of year, album and artist is
                // non-empty, and its parts are joined with commas in that order.
                if (yearIsSet || albumIsSet || artistIsSet) {
                    nowPlayingText += " (";
                    if (yearIsSet) {
                        nowPlayingText += year;
                        if (albumIsSet) {
                            nowPlayingText += ", " + album;
                        }
                        if (artistIsSet) {
                            nowPlayingText += ", " + artist;
                        }
                    } else if (albumIsSet) {
                        nowPlayingText += album;
                        if (artistIsSet) {
                            nowPlayingText += ", " + artist;
                        }
                    } else if (artistIsSet) {
                        nowPlayingText += artist;
                    }
                    nowPlayingText += ")";
                }
                if (item.showsUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        } else {
            nowPlayingText = "";
        }
        // A non-empty result passes through listening_to; with neither title nor URI it stays empty.
        nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
        return nowPlayingText;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchThemeColor) {
        // A toolbar color other than -1 becomes the controls background; the swatch theme color
        // goes to applyThemeColors, where -1 falls back to the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(swatchThemeColor);
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the playlist field to newPlaylist before calling, so the isEqualTo
        // check compares the service list with the new one; when they differ and the service list
        // does not match, the method returns without handing it over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service index is kept only while it still points at the service's
                    // current item; otherwise the current item is looked up in the new list by
                    // indexOf, then by indexOfUri. Example: service at index 4 whose item now sits
                    // at 2 gives index 2.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied onto the new list before it becomes the service's
                // playlist.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False when the cache service is unbound or the URI is null or empty; otherwise it checks
     * whether the cache path exists on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Visibility is restored when stopping so a blink cannot leave the time hidden; nothing
        // happens while the time view has not been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetPosition() {
        // The seek bar is looked up again on demand because onStop clears the field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void showRefreshSpinner() {
        // With the menu item available the progress layout replaces it and the pending flag
        // clears; otherwise the request is kept in refreshInProgress for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.refreshInProgress = false;
        } else {
            this.refreshInProgress = true;
        }
    }

    void hideRefreshSpinner() {
        // Removing the action view restores the normal refresh icon; the pending flag clears
        // either way.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Dialog 2 shows track info in a freshly inflated view kept in trackInfoView, and dialog 3
        // is an indeterminate progress dialog shown while metadata is fetched; closing dialog 2
        // either way clears showingTrackInfo.
        switch (id) {
            case 2: // Track Info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so a later request
                        // builds dialog 3 anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each field row of heading, divider and text is shown only when its value is
                // non-empty; an empty title shows track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView itemTitleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (itemTitleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            itemTitleTextView.setText(trackInfoTitle);
                        } else {
                            itemTitleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView= (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the view has been laid out with
                                // the new description.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: {
                // Starts the fetch that suits the item: a live stream is fetched remotely unless
                // its URI equals lastErrorHtml, in which case empty info shows at once; an asset
                // opens a descriptor under the playlist folder; anything else is fetched remotely.
                // A failed asset open or a missing item posts removeDialog(3) instead.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // Live stream
                        if (hasChangedHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
                                @Override
                                public void onTrackInfo(ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(item, shoutcastInfo);
                                }
                            };
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        // Asset track, local track, or remote audio file track
                        TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(item, shoutcastInfo);
                            }
                        };
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String filename = item.uri;
                                // Example: folder radio and file a.mp3 give radio/a.mp3; a null or
                                // empty folder uses the file name alone.
                                String foldername = playlist != null ? playlist.folder : null;
                                String path = foldername != null && !"".equals(foldername)
                                        ? foldername + "/" + filename : filename;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    // Removal is posted rather than done while dialog 3 is still
                                    // being prepared.
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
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

    /**
     * True when the URI is non-null and differs from lastErrorHtml; a null URI returns false.
     */
    private boolean hasChangedHtml(String html) {
        if (html != null && !html.equals(lastErrorHtml)) {
            return true;
        }

        return false;
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        // The comparison uses ==, so only an object identical to ShoutcastInfo.empty() counts as
        // no metadata.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            // With metadata, the title becomes the item title, two line separators and the
            // stream's song title, while the status block lists online state, listeners, peak,
            // maximum and bitrate on separate lines.
            String separator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any non-zero status counts as online. The listener counts, peak, maximum and bitrate
            // follow, one per line.
            trackInfoShoutcast =
                    (shoutcastInfo.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)) + separator +
                            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, and the description always comes from
        // the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the task callbacks and directly from onPrepareDialog; the fields are cleared at
     * once, and the dialog swap is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Show track info
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed before the info dialog opens, so the next
                    // request builds dialog 3 again.
                    removeDialog(3);

                    setTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;

                    // Set the flag indicating we are showing track info
                    showingTrackInfo = true;
                    showDialog(2);

                    // When no metadata came back, the URI is remembered so the next request for
                    // the same live stream shows empty info without fetching.
                    if ((shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) && hasChangedHtml(item.uri)) {
                        lastErrorHtml = item.uri;
                    }
                }
            });
        }
    }
}
