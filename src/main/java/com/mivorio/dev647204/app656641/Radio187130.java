/*
 * Runs one radio screen: it lists a playlist in a RecyclerView, drives playback through a bound
 * AudioService, and mirrors the service's broadcasts in the play, pause, time and title controls.
 * For an expandable playlist, it asks Radio187130_PlaylistManager to load, expand and save the
 * list through intents, and takes the results from that service's broadcasts. Otherwise it builds
 * the list directly from resource arrays. The field playlist is shared by all of these paths, and
 * is swapped for the service's or the manager's copy when they report one. onStart binds the
 * service and registers the receivers, and onStop undoes both. Auto-play of track 0 waits until
 * both the service and a playlist are present.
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
 * The activity is its own listener for the control buttons and for PlaylistAdapter's row clicks
 * and row context menus; refreshAdapter passes this instance to the adapter in all three roles.
 */
public class Radio187130 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean logEnabled = true;
    /**
     * One checker is shared by every instance of the class; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


    ///////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////

    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * These are the keys under which onSaveInstanceState writes the track-info dialog state and
     * the UI flags, and under which onCreate reads them back. A key renamed on only one side
     * silently restores defaults after a rotation.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * These request codes go to requestPermissions and are kept in pendingRequestCode.
     * onRequestPermissionsResult and requestSetAsSound map them to the RingtoneManager types
     * RINGTONE, NOTIFICATION and ALARM.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * This code is passed to startActivityForResult for the system write-settings screen;
     * onActivityResult matches on it to resume the pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Context menu entries use these values as group ids, and the item id carries the list
     * position. onContextItemSelected switches on the group, so each value must stay distinct.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_CACHE_KEEP = 11;
    private static final int MENU_CACHE_DOWNLOAD = 12;
    private static final int MENU_CACHE_DELETE = 13;
    private static final int MENU_PLAY_FROM_HERE = 14;
    private static final int MENU_PLAY_NEXT = 15;
    private static final int MENU_PLAY_PAUSE = 16;
    private static final int MENU_PLAY_STOP = 17;
    private static final int MENU_CACHE_DELETE_THIS_ONLY = 18;
    private static final int MENU_CACHE_MANAGE = 19;

    /**
     * These are the dialog ids for showDialog and removeDialog. Preparing PROGRESS_DIALOG is what
     * starts a track-info lookup, and TRACK_INFO_DIALOG shows its result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;


    ///////////////////////////////////////////////////////////////////////////
    // Variables
    ///////////////////////////////////////////////////////////////////////////

    int themeIndex = -1;
    /**
     * Together with pendingTrackIndex, this carries a set-as-sound request across the permission
     * prompt or the write-settings screen. A value of -1 means nothing is pending, and every
     * completion or cancel path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * This is set in playerConnection.onServiceConnected, is cleared only in onDestroy, and can be
     * null before the first binding, so every use is null-checked.
     */
    private AudioService audioService;
    /**
     * This is assigned only in cacheConnection's connect callback; the cache menu actions fall
     * back to startService intents while it is null.
     */
    private AudioCacheService cacheService;

    /**
     * serviceStarting is true from bindService until the connection reports. onStop unbinds when
     * either flag is set, so a binding still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;
    /**
     * This is true only on a fresh launch, with no saved state. It is cleared the first time
     * refreshAdapter or onServiceConnected sees both a playlist and the service, so track 0 is
     * started at most once.
     */
    private boolean autoPlayPending;
    /**
     * This is set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainedInstance;

    private CacheSyncTask syncTask;
    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop.
     * The null checks keep a second onStart from registering a duplicate.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheHelper loadTask;
    /**
     * This is the list shown by the adapter. It is replaced by the service's matching copy on
     * connection, or by the manager's list after a load or an expand, so holders of an older
     * reference may see stale state.
     */
    private Playlist playlist;

    /**
     * This is refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The blinker's runnable flips this on every tick to alternate the time view between visible
     * and invisible.
     */
    private boolean blinkOn = false;

    // Track info fields
    int trackInfoScrollY;
    /**
     * showTrackInfo fills these strings, and onPrepareDialog copies them into the dialog's views.
     * They are also saved in the bundle, so an open dialog survives recreation with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This is the item whose info lookup is pending. It is saved as a parcelable, so that after
     * recreation showing PROGRESS_DIALOG restarts the lookup. showTrackInfo and the progress
     * dialog's cancel listener clear it.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    /**
     * This holds the last failed lookup key. isNewHtml compares a stream URI against it, so a live
     * stream whose lookup just failed is not queried remotely again.
     */
    volatile String lastBadHtml;
    /**
     * This view is inflated in onCreateDialog and kept, so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * This is true while the info dialog should be visible. The dialog's OK and cancel handlers
     * clear it, so it is not re-shown after recreation.
     */
    boolean showingTrackInfo;

    /**
     * These flags are only read in this class. As initialised, the row context menu offers share
     * but not ringtone, notification or alarm.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * This decides whether the share action stays in the toolbar (true) or is removed from the
     * options menu.
     */
    private boolean shareVisible = true;

    /**
     * This is true when the playlist is expandable; onCreateOptionsMenu keeps the refresh item
     * only in that case.
     */
    private boolean needRefreshAction;
    /**
     * This keeps the refresh item so that its action view can be swapped for a spinner. It is null
     * until the menu is built, or when refresh is removed.
     */
    private MenuItem refreshItem;
    /**
     * This remembers a spinner request made before the menu existed; onCreateOptionsMenu applies
     * it once refreshItem is found.
     */
    private boolean progressPending;
    private boolean playlistExpandable;

    /**
     * Created on the activity's thread, this handler runs UI work such as removing dialogs and
     * showing results posted from task callbacks.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * One Toast is reused, so a new shuffle or repeat message replaces the previous one instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * This is the background colour from the toolbar swatch, applied to the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * applyThemeColor replaces this starting value, from either an explicit colour or the toolbar
     * theme.
     */
    private int textColor = 0xdfffffff;
    private int resolvedToolbarColor = 0xdfffffff;
    /**
     * This is the last text passed to setTrackTitle. It is kept even when no title view exists, so
     * it can be saved and restored.
     */
    private String statusText;

    // Views
    private ImageButton playButton;
    /**
     * The button and text views are looked up lazily and cached. onStop and playTrack null some of
     * them to force a fresh lookup.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;


    ///////////////////////////////////////////////////////////////////////////
    // Lifecycle methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controls stub is inflated first, because the button lookups below depend on its
        // views.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio187130_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // -1 is View.NO_ID, so the inflated controls root keeps the id from its own layout
            // instead of taking the stub's id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is null-checked because the inflated layout may lack it; clicks from all of
        // them go to onClick, which dispatches on the view id.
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

        // The recycler is required by the layout and is not null-checked; the adapter itself is
        // attached later by refreshAdapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme index is resolved once per instance; the share fallbacks use it to name the
        // app.
        if (themeIndex == -1) {
            themeIndex = AppInfo.getThemeColor(this);
        }

        boolean needUpdate;
        // When restoring, needUpdate is true if a lookup was pending or the info dialog was open.
        // That later forces a fresh playlist load instead of accepting a day-old copy.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            needUpdate = pendingInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // The restored title is pushed to the view at once, so the status line survives a
            // rotation without waiting for a broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(BUNDLE_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        } else {
            needUpdate = false;
        }

        // Auto-play is armed only on a fresh launch; a recreated activity never starts track 0 by
        // itself.
        autoPlayPending = savedInstanceState == null;
        // While the manager is busy, starting another load would race it. The activity only
        // restores its flags and waits for the manager's broadcast instead.
        if (!Radio187130_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio187130_track_types,
                    R.array.Radio187130_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day old playlist is still fine unless track info is being restored
                long maxAge = (!showingTrackInfo && !needUpdate) ? 86400000L : 0L;
                // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
                // PlaylistManagerReceiver, which then sets the playlist or expands it.
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the same path and modes expandPlaylist uses, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio187130/radio_playlist_656641_647204_187130";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio187130_track_files,
                        R.array.Radio187130_track_titles,
                        R.array.Radio187130_track_descriptions,
                        R.array.Radio187130_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // On a fresh instance, both playlist and audioService are still null here, so
                // getPlaylistMode yields SEQUENTIAL.
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh launch during a busy manager, expandability is recomputed; on recreation,
            // the restored value is kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio187130_track_types,
                        R.array.Radio187130_track_files);
            }

            if (Radio187130_PlaylistManager.isLoadingOrExpanding(this)) {
                // The spinner is requested now. If the menu does not exist yet,
                // showRefreshProgress only sets progressPending for onCreateOptionsMenu.
                showRefreshProgress();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take colours from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch colour.
        applyThemeColor(-1);
    }

    @Override
    protected void setContentView() {
        // The base class calls this hook to install the screen layout, which holds the stub, the
        // recycler and the ad container used in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode preference is re-read on every start, so a change made elsewhere applies
        // when the user returns.
        playerType = PodcastPreferences.getPlayMode(this);

        // The guard stops a second bind while one is in progress. serviceStarting stays true until
        // the connection reports or onStop unbinds.
        if ((!serviceBound) && (!serviceStarting)) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // One receiver handles all five playback broadcasts; AudioServiceReceiver ignores them
            // unless the service is playing this activity's playlist.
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
            // Both ringtone outcomes are routed to SetRingtoneReceiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // The manager reports load, miss, save, expand and error results; the receiver acts on
            // all but the save notice.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev647204.app656641.Radio187130.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev647204.app656641.Radio187130.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // audioService is cleared only in onDestroy. After a stop and restart, this refresh
        // therefore uses the previous reference before the new binding reports.
        updateNowPlayingUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when one exists, so onCreate reads null and needUpdate
        // depends on showingTrackInfo alone.
        if (pendingInfoItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingInfoItem);
        }
        outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the dialog shows and has a scroll view.
        // Otherwise the key is absent, and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        // The info strings are saved even when the dialog is closed, so a later reopen after
        // recreation still has its text.
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(BUNDLE_PROGRESS_WHEN_READY, progressPending);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareVisible is set, share is forced to show as an action with its icon; otherwise
        // the item is removed from the menu.
        if (shareVisible) {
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

        // refreshItem is kept only for expandable playlists. A spinner requested before the menu
        // existed (progressPending) is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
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
        // handled decides whether the item is also passed to the base class; cases that leave it
        // false fall through to super.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // The share text is chosen in order. First comes the service's now-playing text,
                // unless it is empty or equals the no_track string, plus the item's URI when it
                // shows URLs. Next is the playlist's current item. Last is the app name. For
                // example, a now-playing text of "Song A" with a URL-showing item <uri> yields
                // listening_to("Song A") followed by a space and <uri>.
                String nowPlaying = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.showsUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item1.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(audioItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle cases leave handled false, so the base class also receives these items
            // after the mode is set.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes are handled only when a playlist exists; with no playlist, the item
            // goes on to super.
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
            // This item only shows a toast; it never scrolls the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the rebuild, so refreshAdapter can scroll
                // back to it when the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                // Stopping goes through startService with the service's own stop action, rather
                // than a direct method call.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists re-sync on restart. EXPANDED expands again, SAVED reloads with
        // the same one-day age limit onCreate uses, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio187130_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared checker for the "material"
        // parent.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set just before the instance is retained for a configuration change, and
        // onPause clears it again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in a field because onPrepareDialog fills it, and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int which) {
                                // Clearing the flag on OK, and on cancel below, keeps onCreate
                                // from treating the dialog as open after the next recreation.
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
            case PROGRESS_DIALOG:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops any running lookup and forgets the pending item. removeDialog
                // discards the dialog, so the next showDialog creates it anew and onPrepareDialog
                // starts a fresh lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog call. For the info dialog it refreshes the
        // text; for the progress dialog it starts the lookup.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each section below (title, artist, album, year, shoutcast, description) is
                // filled the same way. When the value is null or empty, its heading, divider line
                // and text are all hidden together.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            if ((trackInfoTitle == null)
                                    || (trackInfoTitle.length() == 0)) {
                                // An empty title shows a placeholder string instead of a blank
                                // line.
                                titleTextView.setText(getString(R.string.track_has_no_title));
                            } else {
                                titleTextView.setText(trackInfoTitle);
                            }
                        }

                        View artistLabel = trackInfoView
                                .findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView
                                .findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView
                                .findViewById(R.id.artist_text);
                        // showTrackInfo always sets the artist, album and year to "". As filled in
                        // this class, these three sections stay hidden, and only the title,
                        // shoutcast and description can appear.
                        if ((trackInfoArtist == null)
                                || (trackInfoArtist.length() == 0)) {
                            if (artistLabel != null) {
                                artistLabel.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        } else {
                            if (artistLabel != null) {
                                artistLabel.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        }

                        View albumLabel = trackInfoView
                                .findViewById(R.id.album_heading);
                        View albumLine = trackInfoView
                                .findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView
                                .findViewById(R.id.album_text);
                        if ((trackInfoAlbum == null)
                                || (trackInfoAlbum.length() == 0)) {
                            if (albumLabel != null) {
                                albumLabel.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        } else {
                            if (albumLabel != null) {
                                albumLabel.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        }

                        View yearLabel = trackInfoView
                                .findViewById(R.id.year_heading);
                        View yearLine = trackInfoView
                                .findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView
                                .findViewById(R.id.year_text);
                        if ((trackInfoYear == null)
                                || (trackInfoYear.length() == 0)) {
                            if (yearLabel != null) {
                                yearLabel.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        } else {
                            if (yearLabel != null) {
                                yearLabel.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        }

                        View shoutcastLabel = trackInfoView
                                .findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView
                                .findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView
                                .findViewById(R.id.shoutcast_text);
                        // The shoutcast section carries the status and listener lines that
                        // showTrackInfo built from the server statistics.
                        if ((trackInfoShoutcast == null)
                                || (trackInfoShoutcast.length() == 0)) {
                            if (shoutcastLabel != null) {
                                shoutcastLabel.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        } else {
                            if (shoutcastLabel != null) {
                                shoutcastLabel.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        }

                        View descriptionLabel = trackInfoView
                                .findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView
                                .findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView
                                .findViewById(R.id.description_text);
                        if ((trackInfoDescription == null)
                                || (trackInfoDescription.length() == 0)) {
                            if (descriptionLabel != null) {
                                descriptionLabel.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        } else {
                            if (descriptionLabel != null) {
                                descriptionLabel.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView
                                        .setText(trackInfoDescription);
                                descriptionTextView
                                        .setVisibility(View.VISIBLE);
                                // The scroll position is restored only inside the description
                                // branch, so a dialog without a description always opens at the
                                // top.
                                final ScrollView scrollView = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Restore the scroll position once the dialog is laid out
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0,
                                                    trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            case PROGRESS_DIALOG: {
                // A final local copy is captured by the callbacks, so a later change to the field
                // cannot change which item the result is shown for.
                final AudioItem pendingItem = pendingInfoItem;
                if (pendingItem != null) {
                    // Live streams are looked up remotely only when their URI differs from
                    // lastBadHtml. A stream whose last lookup failed goes straight to an empty
                    // result.
                    if (pendingItem.trackType.isLiveStream()) {
                        if (isNewHtml(pendingItem.uri)) {
                            this.pendingInfoItem = pendingItem;
                            TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {
                                @Override
                                public void onTrackInfo(ShoutcastInfo info) {
                                    postExecute(null, null, info);
                                }

                                @Override
                                public void trackBad(String html) {
                                    postExecute(null, html, null);
                                }

                                // A result arriving after the activity started finishing is
                                // dropped. Success clears lastBadHtml. Failure records the
                                // returned html when it is non-empty, and then shows the dialog
                                // with empty info.
                                public void postExecute(AudioItem track, String html,
                                                        ShoutcastInfo info) {
                                    if (!isFinishing()) {
                                        if (info != null) {
                                            lastBadHtml = null;
                                            showTrackInfo(pendingItem, info);
                                        } else {
                                            if (html != null && html.length() > 0) {
                                                lastBadHtml = html;
                                            }
                                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                                        }
                                    }
                                }
                            };
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{pendingItem.uri});
                        } else {
                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    } else {
                        this.pendingInfoItem = pendingItem;
                        TrackInfoTaskCallback listener2 = new TrackInfoTaskCallback() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info) {
                                postExecute(null, null, info);
                            }

                            @Override
                            public void trackBad(String html) {
                                postExecute(null, html, null);
                            }

                            public void postExecute(AudioItem track,
                                                    String html, ShoutcastInfo info) {
                                if (!isFinishing()) {
                                    if (info != null) {
                                        lastBadHtml = null;
                                        showTrackInfo(pendingItem, info);
                                    } else {
                                        if (html != null && html.length() > 0) {
                                            lastBadHtml = html;
                                        }
                                        showTrackInfo(pendingItem, ShoutcastInfo.empty());
                                    }
                                }
                            }
                        };

                        // Non-stream items are read from the app's assets when the item is an
                        // asset; anything else is looked up remotely by URI.
                        if (pendingItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener2);
                            infoTask = assetTask;
                            try {
                                String file = pendingItem.uri;

                                // Merge track base with track file
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path joins the playlist folder and the file name when
                                // the folder is non-empty. For example, folder "radio" and file
                                // "a.mp3" give "radio/a.mp3", while a null or empty folder leaves
                                // "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // the dialog flow still completes, with empty info.
                                ex.printStackTrace();
                                infoTask = null;
                                this.pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener2);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a restore, the progress dialog is
                    // removed through a posted runnable, so the removal happens after the current
                    // show completes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position. The position rides in each entry's item id
        // and the action in its group id. The header falls back to a generic title when the item
        // is null.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs isNotPhone() to be true, that is, a device reporting a
            // telephony type.
            if (ringtoneAllowed && isNotPhone()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Entries built here carry a position as the item id; a -1 id marks an entry from
        // elsewhere, which is passed to the base class.
        boolean handled = true;
        // The item id holds the list position of the context menu entry
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
            case MENU_RINGTONE:
                if (ringtoneAllowed) {
                    // On Android M and later, writing settings needs a system-screen grant first.
                    // requestWriteSettings stores the request, and onActivityResult resumes it
                    // through requestSetAsSound.
                    if (canWriteSettings()) {
                        requestSetAsSound(PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                break;
            case MENU_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(PERMISSION_REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                }
                break;
            case MENU_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(PERMISSION_REQUEST_ALARM, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM, position);
                    }
                }
                break;
            case MENU_SHARE:
                // Sharing a row uses the same text builder as the toolbar share and the same
                // app-name fallback. A missing playlist or item shows a toast instead.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.trackType.isLiveStream();
                        // The pending item is set before showDialog, because preparing
                        // PROGRESS_DIALOG reads it to start the lookup.
                        pendingInfoItem = track;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            case MENU_CACHE_KEEP:
                if ((playlist != null)) {
                    AudioItem track = playlist.getItem(position);
                    // Live streams and non-downloadable items are never cached. The third argument
                    // to download mirrors the AUTOPLAY extra of the fallback intent: true for
                    // keep, false for download.
                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri, false, true);
                        } else {
                            // With no bound cache service, the request goes to AudioCacheService
                            // as a DOWNLOAD intent started on the application context.
                            Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_CACHE_DOWNLOAD:
                if ((playlist != null)) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_CACHE_DELETE:
                // Cancelling a download needs the bound cache service; there is no intent fallback
                // for it.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancel(track.uri);
                    }
                }
                break;
            case MENU_PLAY_FROM_HERE:
                playTrack(position);
                break;
            case MENU_PLAY_NEXT:
                playTrack(position);
                break;
            case MENU_PLAY_PAUSE:
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing; any other row is ignored.
                if (audioService != null && (playlist != null) && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_PLAY_STOP:
                if (audioService != null && (playlist != null) && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_CACHE_DELETE_THIS_ONLY:
                if (audioService != null && (playlist != null)) {
                    // When the row is the service's current track, the player is released first.
                    // Its cache progress is then reset to 0 if the cache service is bound. The
                    // list is redrawn if either step ran.
                    boolean reset = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (reset) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                    }
                    boolean updateRow = reset;
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        updateRow = true;
                    }
                    if (updateRow) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_CACHE_MANAGE:
                if ((playlist != null)) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Deleting uses the bound cache service when present, or else a DELETE
                        // intent to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.delete(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position, player state and current track are written on every pause, so
        // refreshAdapter can restore the list after the activity comes back.
        savePlaylistPosition();

        retainedInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // progressUpdater may be posted on either the seek bar or the time view, so it is removed
        // from both. The time view is made visible again so that stopping mid-blink does not leave
        // it hidden.
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        if (blinker != null) blinker.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        // Saving is skipped while the manager is already saving or expanding, so the list being
        // written is not overwritten.
        if (playlistExpandable) {
            if (!Radio187130_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // The player connection is released whether binding finished or is still pending, and both
        // flags are reset so onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // updateNowPlayingUi sets the title only while trackTitleView is null, so nulling it here
        // makes the next start refresh the title.
        trackTitleView = null;
        seekBar = null;
        // The spinner is hidden, and progressPending is cleared, so a restart does not show a
        // stale spinner.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running is cancelled, so its callbacks find no task to finish; the
        // service reference is dropped last.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each request code maps to one RingtoneManager type, and the row comes from
        // pendingTrackIndex, which was saved before the prompt was shown.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, including codes handed to the base
        // class, so a stale index is never reused.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // The result code is ignored, and canWriteSettings is checked directly. If the grant now
        // holds, the stored request continues into the storage-permission step; otherwise it is
        // dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int color) {
        // An rgb of -1 leaves the controls background unchanged. The colour is passed to
        // applyThemeColor either way, where -1 means taking the colour from the theme.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(color);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Inner classes
    ///////////////////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * This task runs off the main thread and returns whether any cache entry changed, which
         * tells onPostExecute whether to redraw the list. It reads the activity's fields through
         * this reference.
         */
        Radio187130 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Returns whether the list view needs to be refreshed
            boolean retn = false;
            // Nothing is checked unless both a playlist and a bound cache service exist; the
            // result is then FALSE.
            if (activity.playlist != null && activity.cacheService != null) {
                // ensureDeleted reflects whether caching is enabled, and downloadQueued whether
                // automatic downloading is enabled.
                boolean ensureDeleted = CachePreferences.isCachingEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service is not playing this playlist, loadedItem is an empty item,
                    // so isCurrentItem compares each row against that empty item.
                    boolean loaded = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem loadedItem = loaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per row, so onStop's cancel(true) ends the
                        // loop at the next row.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;

                            boolean isCurrentItem = item.matches(loadedItem);
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    // The flag is true unless caching is enabled and the cached
                                    // file exists on disk. With caching disabled, every entry
                                    // marked cached is reset to not downloaded.
                                    boolean remoteBytesNotFound =
                                        !(ensureDeleted && activity.cacheService != null && key != null && key.length() > 0 && new File(activity.cacheService.getPath(key)).exists());
                                    if (remoteBytesNotFound) {
                                        activity.cacheService.setDownloaded(key, false);
                                        retn = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto-download is on. An
                                // entry still marked playing or streaming that is not the loaded
                                // current item is set back to STOPPED.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!loaded || !isCurrentItem) {
                                        activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        retn = true;
                                    }
                                }
                            }
                            // The loaded current item takes its state from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused. Otherwise it is left
                            // as is.
                            if (loaded && (isCurrentItem)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                        retn = true;
                                    } else {
                                        activity.cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                        retn = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    retn = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only the on-disk check runs; play states are
                    // left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                boolean remoteBytesValid = cacheItem.cached;
                                if (remoteBytesValid) {
                                    boolean remoteBytesNotFound =
                                        !(ensureDeleted && activity.cacheService != null && key != null && key.length() > 0 && new File(activity.cacheService.getPath(key)).exists());
                                    if (remoteBytesNotFound) {
                                        activity.cacheService.setDownloaded(key, false);
                                        retn = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result is returned as one of the Boolean constants, which the identity test in
            // onPostExecute relies on.
            return retn ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean newStuff) {
            // The list is redrawn only for an uncancelled run that changed something and while the
            // recycler still exists.
            if (!isCancelled() && newStuff == Boolean.TRUE && activity.recyclerView != null) {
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
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another screen's playback never changes these controls.
            boolean fromCurrentPlaylist = isPlayingThisPlaylist();
            if (fromCurrentPlaylist) {
                if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
                    // Unknown state names are dropped before valueOf, which would otherwise throw
                    // IllegalArgumentException.
                    if (!AudioService.PlaybackState.isName(stateString)) return;
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the now-playing text and the pause button, stops any
                        // blinking, and resets the seek bar and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar is looked up again here, because onStop nulls the
                            // cached reference.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");

                            updatePlayButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop, the title is cleared unless it already reads the no_track
                            // string.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing runs updateNowPlayingUi, which restarts the once-a-second
                            // progress updates.
                            updateNowPlayingUi();
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and starts blinking the time display.
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every recognised state change redraws the rows, so each row reflects the
                    // current playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0, which shows as 0:00.
                        int position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. When the service is stopped and
                    // the title already shows something other than no_track, the new text is
                    // replaced by "".
                    if (nowPlaying == null || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playing is computed before the field is replaced. It is true when the service has no
            // playlist, or one that matches the activity's old list.
            if ("com.mivorio.dev647204.app656641.Radio187130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The repeat mode is always reset to OFF, and the shuffle mode is read from the
                // old playlist before the field is replaced.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist playlist1 = Radio187130_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    // Keep the activity's repeat and shuffle modes on the loaded playlist
                    playlist = playlist1;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // The new list is offered to the service, keeping its current track when the
                    // service already plays a matching list.
                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    // The loaded list is written straight back through the manager.
                    savePlaylist();

                    // When playing, the list is set on the service directly, even if
                    // updateServicePlaylist returned early without setting it.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    // When the service is paused on this playlist, blinking resumes, because the
                    // new list arrived after the Paused broadcast.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev647204.app656641.Radio187130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev647204.app656641.Radio187130.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion is handled like a load, but without the save (the expand request
                // already asks the manager to save) and without resuming the blink.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist playlist1 = Radio187130_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden whether or not the manager returned a list.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev647204.app656641.Radio187130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev647204.app656641.Radio187130.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status hides the spinner; other error statuses leave it
                // running.
                String statusString = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
                if (statusString != null) {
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


    ///////////////////////////////////////////////////////////////////////////
    // Class methods
    ///////////////////////////////////////////////////////////////////////////

    private void applyThemeColor(int color) {
        // A colour other than -1 is used as given. Otherwise it is derived from the toolbar theme,
        // and a theme id of 0 leaves the previous textColor in place.
        final Radio187130 audioActivity = this;
        if (color != -1) {
            textColor = color;
        } else {
            // Take it from the theme
            int toolbarStyle = ThemeUtils.getThemeResId(audioActivity, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                textColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(audioActivity, toolbarStyle));
            }
        }
        // resolvedToolbarColor starts as textColor and becomes a tint over the toolbar colour when
        // the theme resolves.
        resolvedToolbarColor = textColor;
        int toolbarStyle = ThemeUtils.getThemeResId(audioActivity, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            resolvedToolbarColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(audioActivity, toolbarStyle), textColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            // SRC_IN keeps each icon's shape but paints it entirely in textColor.
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The current index is set before the playlist is handed to the service, so the
            // service receives a list already pointing at the chosen track.
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The item comes from the adapter, and playback starts only when the adapter has it and
        // the service is bound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The TRACK_INDEX extra names the track to start; auto-play is switched off before the
            // PLAY action is sent.
            intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the view makes updateNowPlayingUi rewrite the title for the new track.
            trackTitleView = null;

            // If the service is not yet bound, the same play intent is used to bind.
            // onServiceConnected then refreshes the UI; otherwise it is refreshed here.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    void refreshAdapter() {
        if (recyclerView != null) {
            // The first call creates the adapter with the radio row layout, and later calls only
            // swap in the current playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio187130));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                // The list scrolls back to the row savePlaylistPosition stored in the activity's
                // preferences, or to row 0 when none was stored.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean loaded = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 starts when the service is stopped, or when
                // it is paused on a different playlist. A service paused on this list is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !loaded) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Hands the given playlist to the service, keeping the current track if the service already plays it
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new list. When the service has no list at
        // all, the new list is simply set.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // Callers assign the playlist field before calling, so this compares the service's
                // list with the new one. A list that neither equals nor matches it returns early,
                // and setPlaylist is skipped.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The old current index is kept unless it is -1, or its item differs from the
                    // service's current item. Then the new list is searched by item, and then by
                    // URI. For example, a playing item moved from row 4 to row 2 is found at 2.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playerCurrentItem = audioService.getCurrentItem();
                        if (playerCurrentItem != null) {
                            index = newPlaylist.indexOf(playerCurrentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playerCurrentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range is ignored, and the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so rows draw the right
                // play or pause state.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isNewHtml(String htmlString) {
        // A null URI is never new, and a URI equal to lastBadHtml is not new either; both skip the
        // remote lookup.
        return ((htmlString != null) && (!htmlString.equals(lastBadHtml)));
    }

    void showTrackInfo(final AudioItem sel, final ShoutcastInfo info) {
        // The lookup state is cleared at once, so a save before the posted runnable runs does not
        // restart the lookup.
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    removeDialog(PROGRESS_DIALOG);
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A song title from the server is appended after a blank line. For
                        // example, title "Station" with song "Tune" becomes "Station", two line
                        // separators, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = sel.title
                                    + lineSep + lineSep
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = sel.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // A non-zero status reads as online, and zero reads as offline. The
                        // listener counts and bitrate follow, one per line.
                        builder.append(info.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));
                        builder.append(lineSep)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = sel.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = sel.description;
                    // Each new result opens at the top; only restoration after recreation uses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // A failed lookup records the item's URI, so the next request for the same
                    // live stream skips the remote fetch.
                    if ((info == null || info == ShoutcastInfo.empty()) && isNewHtml(sel.uri)) {
                        lastBadHtml = sel.uri;
                    }
                }
            });
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Helper methods for implementing the activity workflow
    ///////////////////////////////////////////////////////////////////////////

    private void setTimeText(String text) {
        // The time view is looked up lazily, and the text is dropped silently when the layout
        // lacks the view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The status text is recorded even without a view, so it is saved and restored later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is set on both the activity's list and the service's list, since they can be
        // different objects, and stored by name in shared preferences.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist1 = audioService != null ? audioService.getPlaylist() : null;
        if (playlist1 != null) {
            playlist1.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The menu path passes a null message and shows no toast; the shuffle indicator passes
        // one.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its own setter. The activity's list and the shared
        // preferences are updated as well.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, and the callers pass only those three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the saved
        // file is missing or older than the given age.
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187130.PlaylistManager.action.LOAD", null, this, Radio187130_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187130_playlist.json");
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void expandPlaylist() {
        // The manager's current playlist is replaced with a freshly built list carrying the path
        // and modes. The resource ids tell the service what to expand into it.
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187130.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio187130_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio187130/radio_playlist_656641_647204_187130";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio187130_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187130_track_files);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187130_track_titles);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187130_track_descriptions);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187130_track_types);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187130_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // save again.
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only when playing this activity's playlist; otherwise play shows.
        // The stop button is never changed here.
        isPlaying = isPlaying && isPlayingThisPlaylist();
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

    private void setAsSound(int index, int type) {
        // Sounds are set only when external storage is mounted. A missing playlist or item and a
        // live stream each show a specific toast instead.
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Non-ringtone types are always allowed. A ringtone needs isNotPhone() to
                        // report telephony, and otherwise shows the wifi message.
                        if (isNotPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // SetRingtoneService receives the item, the playlist folder and the
                            // type, and reports back through RINGTONE_SET or ERROR.
                            intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(String message) {
        // Empty messages are skipped, and the single Toast is created on first use and then
        // reused.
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

    private void savePlaylist() {
        // The manager reads the list from its static current playlist, so it is set just before
        // the SAVE intent.
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187130.PlaylistManager.action.SAVE", null, this, Radio187130_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", "Radio187130_playlist.json");
        Radio187130_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The shuffle mode comes first from the activity's playlist, then from the service, and
        // SEQUENTIAL is the default.
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // With no fully visible row the method returns -1, which is stored as 0. The state and
            // current track are saved only with a playlist.
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1) {
                scrollIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // This is true only when the service is bound, the activity has a list, and that list
        // matches the service's list.
        return (audioService != null)
                && (playlist != null)
                && (playlist.matches(audioService.getPlaylist()));
    }

    private String buildNowPlayingText(AudioItem item) {
        // The text is the title plus bracketed album, artist and year where present. For example,
        // "T", "A" and "Y" give "T (A, Y)", and artist "R" alone gives "T (R)". The URI follows
        // when the item shows URLs.
        String nowPlaying;
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    String text = nowPlaying + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    nowPlaying = text + ")";
                }

                if (item.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title, the URI stands alone. If that is empty too, the result is
                // empty.
                String path = item.uri;
                if ((path != null) && (path.length() > 0)) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            }
        } else {
            nowPlaying = "";
        }

        // Empty text stays empty instead of becoming "listening to" nothing, so callers can
        // substitute the app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    private void showRefreshProgress() {
        // Without a menu item yet, the request is remembered in progressPending and applied by
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    void hideRefreshProgress() {
        // The pending flag is cleared even when there is no item, so a later menu build does not
        // show a spinner.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    void updateNowPlayingUi() {
        // The UI is updated only while the service is playing this playlist. The title is written
        // only when the view reference was nulled by onStop or playTrack.
        if (audioService != null && (isPlayingThisPlaylist())) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // A position of -1 means none is known and shows as 0:00.
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // The callbacks are removed first, so repeated calls keep a single
                        // one-second ticker instead of stacking them.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Playlist adapter and click callbacks
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the list, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Play starts the playlist's current index, which can be -1 when the list
                        // has no current track, or 0 when there is no list.
                        intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service is playing another list, previous and next only move this
                    // list's selection and redraw the rows.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        this.startService(intent);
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
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        this.startService(intent);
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
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                    // state.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                    // Without a list it starts from OFF.
                    Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // ServiceConnection objects
    ///////////////////////////////////////////////////////////////////////////

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceObject) {
            // The service is taken from the binder's reference, whose get() may yield null; every
            // later use checks audioService first.
            audioService = (AudioService) ((ServiceBinder) serviceObject).serviceReference.get();
            serviceBound = true;
            updateNowPlayingUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A non-empty service list that matches is adopted, so both sides share one
                // current index and state. An empty or missing service list is replaced with ours.
                // A non-matching list is left alone.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // Adopt the service's copy if it holds the same playlist
                    if (playlist.matches(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A fresh launch starts track 0 once the service and playlist are both present,
                // under the same service state check as refreshAdapter.
                if (autoPlayPending) {
                    // The same state check as refreshAdapter applies, so track 0 starts when the
                    // service is stopped, or paused on another playlist.
                    boolean loaded = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !loaded) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache file is opened as soon as the cache service connects, before any cache
            // method runs.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.openCache("Radio187130_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // On disconnect, the flag and the load task are cleared, but cacheService keeps its
            // reference.
            cacheBound = false;
            loadTask = null;
        }
    };


    ///////////////////////////////////////////////////////////////////////////
    // BlinkTimer and progress updates
    ///////////////////////////////////////////////////////////////////////////

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible, which makes the paused
            // time blink.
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

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater re-posts itself every 1000 ms while the service is playing, and stops by
            // not re-posting. It posts on the seek bar when there is one, and on the time view
            // otherwise.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A -1 position shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // True when the device has telephony, or when it cannot be determined
    private boolean isNotPhone() {
        // Without a TelephonyManager the result stays true. PHONE_TYPE_NONE gives false, which
        // hides the ringtone entry and blocks ringtones in setAsSound.
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        boolean retn = true;
        if (telephonyManager != null) {
            int num = telephonyManager.getPhoneType();
            retn = (num != TelephonyManager.PHONE_TYPE_NONE);
        }

        return retn;
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needed no per-app grant, so the check passes
        // at once.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || Settings.System.canWrite(this);
    }

    private void requestWriteSettings(final int command, int param) {
        // The request is stored before the prompt. OK opens the system write-settings screen for
        // this package, and onActivityResult resumes from there. Cancel and dismiss both clear it.
        pendingRequestCode = command;
        pendingTrackIndex = param;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void requestSetAsSound(final int command, int param) {
        // Without storage permission, the rationale dialog appears when the system asks for one,
        // and otherwise the permission is requested directly. onRequestPermissionsResult finishes
        // the request. With permission held, the sound is set now and the request is cleared.
        pendingRequestCode = command;
        pendingTrackIndex = param;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the command stored above, so the
                                // result arrives under the same request code.
                                ActivityCompat.requestPermissions(Radio187130.this,
                                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, command);
            }
        } else {
            switch (command) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(param, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsSound(param, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsSound(param, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showChoiceDialog(String title, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, and the which argument tells them apart;
        // cancelListener covers dismissal by back or by touching outside.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
}
