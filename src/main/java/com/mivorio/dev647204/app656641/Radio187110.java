/*
 * Shows a radio playlist built from bundled resource arrays and plays it through a bound
 * AudioService, keeping the list, title, elapsed time and play/pause buttons in step with that
 * service. The playlist comes either straight from resources or from Radio187110_PlaylistManager,
 * which loads, expands and saves it in the background and answers through broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * undoes both, so the UI follows the service only while started. Context-menu rows drive
 * set-as-sound requests behind permission checks, sharing, cache actions and a track-info lookup
 * shown through managed dialogs 3 and 2.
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

/**
 * Besides handling its own control buttons, the activity is passed to PlaylistAdapter as the row
 * click listener and as the context-menu builder, so row taps arrive in onItemClick and long-press
 * menus are filled by onCreateItemContextMenu and answered in onContextItemSelected.
 */
public class Radio187110 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static final String AUDIO_CACHE_FILENAME = "Radio187110_cache.dat";
    private static final String LIST_ITEM_INDEX_KEY = "listIndex";
    private static final String PLAYBACK_JSONSAFE_STATE = "playerState";
    private static final String PLAYBACK_TRACK_INDEX = "currentTrack";
    private static final String PLAYLIST_FILENAME = "Radio187110_playlist.json";
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume a pending set-as-sound request.
     */
    private static final int REQUEST_ANDROID_M_WRITE_SETTINGS = 50;
    private static final String SAVEDINSTANCE_LAST_BADHTML = "LastBad7Html";
    private static final String SAVEDINSTANCE_STATUS_TEXT = "StatusText";
    private static final String SAVEDINSTANCE_TRACKINFO = "GettingTrackInfo";
    private static final String SAVEDINSTANCE_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVEDINSTANCE_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String SAVEDINSTANCE_TRACKINFO_DESC = "TrackInfoDescription";
    private static final String SAVEDINSTANCE_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static final String SAVEDINSTANCE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVEDINSTANCE_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String SAVEDINSTANCE_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String SAVEDINSTANC_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static boolean sEnabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it with the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate reads the theme colour index from AppInfo; the share actions pass it
     * to AppInfo.getAppName for their fallback text.
     */
    int accentIndex = -1;
    /**
     * Holds the pending set-as-sound request (1 ringtone, 2 notification, 3 alarm) while a
     * permission dialog, the permission prompt or the settings screen is open; -1 means nothing is
     * pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row the pending set-as-sound request applies to; reset to -1 together with
     * permissionRequestCode after each outcome.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int swatchColor;
    /**
     * Becomes true only when playbackConnection reports the connection, and false again on
     * disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks that bindService has been called but the connection may not have arrived yet; onStart
     * checks it to avoid binding twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceStarted = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Flipped on each blink tick so the elapsed-time text alternates between hidden and shown
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Adopts the bound service and reconciles playlists: a non-empty service playlist that
        // matches ours replaces our instance so index and state reflect what is really playing; a
        // null or empty one is given ours; a non-empty non-matching one is left alone. On a fresh
        // start it then auto-plays track 0 when the service is stopped, or paused on a different
        // list.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes out of a reference held by the binder, so it can be null here;
            // every use below checks for that.
            Radio187110.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Radio187110.this.serviceBound = true;
            Radio187110.this.updatePlaybackUi();
            // A paused service at connect time shows the blinking time straight away instead of
            // waiting for the next state broadcast.
            if (Radio187110.this.audioService != null && Radio187110.this.isPlayingThisPlaylist() && Radio187110.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio187110.this.startBlinking();
            }
            if (Radio187110.this.playlist != null && Radio187110.this.audioService != null) {
                Playlist servicePlaylist = Radio187110.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio187110.this.playlist.matches(servicePlaylist)) {
                        Radio187110.this.playlist = servicePlaylist;
                        // Each hand-off of a playlist to the service in this class also sets
                        // player type 3 and turns auto-play off.
                        Radio187110.this.audioService.playerType = 3;
                        Radio187110.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio187110.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio187110.this.audioService.setPlaylist(Radio187110.this.playlist);
                    Radio187110.this.audioService.playerType = 3;
                    Radio187110.this.audioService.setAutoPlay(false);
                }
                // needsInitialSync is true only when onCreate ran without saved state, so rotation
                // or recreation never restarts playback; refreshList runs the same check, and
                // whichever sees both playlist and service first clears the flag.
                if (Radio187110.this.needsInitialSync) {
                    boolean isSameList = Radio187110.this.playlist.matches(Radio187110.this.audioService.getPlaylist());
                    if (Radio187110.this.audioService.isStopped() || (Radio187110.this.audioService.isPaused() && !isSameList)) {
                        Radio187110.this.playTrack(0);
                    }
                    Radio187110.this.needsInitialSync = false;
                }
            }
        }

        // Only clears the bound flag; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio187110.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Opens the activity's own cache file as soon as the cache service connects, so later
        // cache lookups refer to this playlist's entries.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio187110.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Radio187110.this.cacheBound = true;
            Radio187110.this.audioCacheService.openCache(Radio187110.AUDIO_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio187110.this.cacheBound = false;
            Radio187110.this.cacheState = null;
        }
    };
    /**
     * Tick body for the blink timer: starting from blinkVisible false, the first tick hides the
     * time text (INVISIBLE, 4, keeps its layout space) and the next shows it again; stopBlinking
     * restores visibility afterwards.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio187110.this.timeCurrentView != null) {
                if (Radio187110.this.blinkVisible) {
                    Radio187110.this.timeCurrentView.setVisibility(0);
                } else {
                    Radio187110.this.timeCurrentView.setVisibility(4);
                }
                Radio187110.this.blinkVisible = !Radio187110.this.blinkVisible;
            }
        }
    });
    /**
     * Self-rescheduling one-second loop that copies the service position into the seek bar and
     * time text; it reposts itself only while the service is playing, so a pause or stop ends the
     * loop at its next tick. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio187110.this.audioService != null) {
                if (Radio187110.this.seekBar != null) {
                    int currentPosition = Radio187110.this.audioService.getPosition();
                    if (currentPosition != -1) {
                        Radio187110.this.seekBar.setProgress(currentPosition);
                        Radio187110.this.setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Radio187110.this.seekBar.setProgress(currentPosition);
                        Radio187110.this.setTimeText("0:00");
                    }
                    if (Radio187110.this.audioService.isPlaying()) {
                        Radio187110.this.seekBar.postDelayed(Radio187110.this.progressUpdater, 1000L);
                    }
                } else {
                    int currentPosition2 = Radio187110.this.audioService.getPosition();
                    if (currentPosition2 != -1) {
                        Radio187110.this.setTimeText(TimeFormatter.format(currentPosition2));
                    } else {
                        Radio187110.this.setTimeText("0:00");
                    }
                    if (Radio187110.this.audioService.isPlaying()) {
                        // Without a seek bar the loop is posted on the time text view instead;
                        // updatePlaybackUi removes it from that view before reposting so only one
                        // loop runs.
                        Radio187110.this.timeCurrentView.postDelayed(Radio187110.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Item whose track info is being fetched; saved as a parcelable in onSaveInstanceState so a
     * fetch in progress counts as resuming in onCreate.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewErrorHtml: a live stream whose uri equals this value skips the remote
     * lookup and shows empty station info. Restored from saved state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is open; cleared by its OK button or cancel so a closed
     * dialog is not restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog once the description is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * True when the resource arrays describe a playlist that needs expanding; then the list comes
     * from the playlist manager service and is saved again in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Cancelled and cleared in onStop so its background pass stops.
     */
    private CacheCleanupTask cacheTask;
    private CacheHelper cacheState;
    /**
     * See the comment on the initial sync in playbackConnection.
     */
    private boolean needsInitialSync;
    /**
     * Set while the activity is handing over a non-configuration instance, and cleared in the next
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item; only kept when needRefreshAction is true, and used to show a spinner in
     * place of the icon.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu shows
     * it once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; set for expandable playlists.
     */
    private boolean needRefreshAction;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Playlist playlist;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * Receives the playlist manager's broadcasts. A load or expand result replaces the local
     * playlist with repeat forced OFF and the previous shuffle mode, applies it to the service and
     * refreshes the list; "not loaded" starts an expansion from resources; "saved" needs no
     * action; an expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean z;
            String action = intent.getAction();
            if ("com.mivorio.dev647204.app656641.Radio187110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // z is true when the service exists and its playlist is either null or matches
                // ours, i.e. when the loaded list may be pushed to the service without replacing
                // another screen's playback.
                if (Radio187110.this.audioService == null || (Radio187110.this.audioService.getPlaylist() != null && !Radio187110.this.audioService.getPlaylist().matches(Radio187110.this.playlist))) {
                    z = false;
                } else {
                    z = true;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Read before this.playlist is replaced, so the new list inherits the shuffle mode
                // of the one on screen.
                Playlist.ShuffleMode shuffle = Radio187110.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio187110_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Radio187110.this.playlist = loadedPlaylist;
                    Radio187110.this.playlist.repeatMode = repeat;
                    Radio187110.this.playlist.shuffleMode = shuffle;
                    Radio187110.this.applyPlaylist(Radio187110.this.playlist);
                    Radio187110.this.refreshList();
                    // A loaded list is saved back at once; the expanded case below does not save
                    // because expandPlaylist asked the service to save after expanding.
                    Radio187110.this.savePlaylist();
                    if (z) {
                        Radio187110.this.audioService.setPlaylist(Radio187110.this.playlist);
                        Radio187110.this.audioService.playerType = 3;
                    }
                    Radio187110.this.updatePlaybackUi();
                    // Restarts the paused blink when the reloaded list is the one the service is
                    // holding paused.
                    if (Radio187110.this.audioService != null && Radio187110.this.isPlayingThisPlaylist() && Radio187110.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio187110.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev647204.app656641.Radio187110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio187110.this.expandPlaylist();
            } else if ("com.mivorio.dev647204.app656641.Radio187110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same push rule as for a loaded list.
                if (Radio187110.this.audioService == null || (Radio187110.this.audioService.getPlaylist() != null && !Radio187110.this.audioService.getPlaylist().matches(Radio187110.this.playlist))) {
                    z = false;
                } else {
                    z = true;
                }
                Playlist.RepeatMode repeat2 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle2 = Radio187110.this.getPlaylistMode();
                Playlist loadedPlaylist2 = Radio187110_PlaylistManager.getPlaylist();
                if (loadedPlaylist2 != null) {
                    Radio187110.this.playlist = loadedPlaylist2;
                    Radio187110.this.playlist.repeatMode = repeat2;
                    Radio187110.this.playlist.shuffleMode = shuffle2;
                    Radio187110.this.applyPlaylist(Radio187110.this.playlist);
                    Radio187110.this.refreshList();
                    if (z) {
                        Radio187110.this.audioService.setPlaylist(Radio187110.this.playlist);
                        Radio187110.this.audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner never stays up
                // after an expansion finishes.
                Radio187110.this.hideRefreshProgress();
            } else if (!"com.mivorio.dev647204.app656641.Radio187110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev647204.app656641.Radio187110.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // valueOf throws IllegalArgumentException for a status name that is not a
                        // PlaylistStatus constant; only ERROR_EXPANDING changes the UI.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_EXPANDING:
                                Radio187110.this.hideRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a fresh expansion: a playlist description with the fixed path, automatic expansion,
     * current shuffle mode and repeat OFF is handed to the manager through its static setter
     * before the service is started with the four resource array ids. The spinner is shown or
     * deferred until the menu exists.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187110.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio187110_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio187110/radio_playlist_656641_647204_187110";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio187110_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187110_track_files);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187110_track_titles);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187110_track_descriptions);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187110_track_types);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to write the result to PLAYLIST_FILENAME itself, which is why the
        // EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved playlist file; maxage is in milliseconds, so onCreate's
     * 86400000 accepts a file up to 24 hours old, while 0 is passed when resuming a track-info
     * dialog. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxage) {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187110.PlaylistManager.action.LOAD", null, this, Radio187110_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        startService(intent);
    }

    /**
     * Saves the current playlist through the manager; the list is handed over by the static setter
     * before the service starts, so the service writes this playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev647204.app656641.Radio187110.PlaylistManager.action.SAVE", null, this, Radio187110_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev647204.app656641.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio187110_PlaylistManager.setPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Persists the list position plus the playlist's playback state name and current index into
     * this activity's private preferences; refreshList reads the position back. commit writes
     * synchronously, so the values are stored before onPause returns.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible (empty list or only partial rows), which is
            // stored as row 0.
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(0);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_ITEM_INDEX_KEY, pos);
                    if (this.playlist != null) {
                        editor.putString(PLAYBACK_JSONSAFE_STATE, this.playlist.state.name());
                        editor.putInt(PLAYBACK_TRACK_INDEX, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds the current playlist to the list, creating the adapter on the first call and swapping
     * the playlist afterwards, then scrolls to the row saved by saveListState and runs the
     * one-time initial sync if the service is already connected.
     */
    void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // The activity is passed three times: as context, row click listener and
                // context-menu listener.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio187110));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences sharedPrefs = getPreferences(0);
            if (sharedPrefs != null) {
                int lastIndex = sharedPrefs.getInt(LIST_ITEM_INDEX_KEY, 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(lastIndex);
                }
            }
            if (this.needsInitialSync && this.playlist != null && this.audioService != null) {
                boolean isSameList = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
                this.needsInitialSync = false;
            }
        }
    }

    /**
     * Reconciles a new playlist with the service before handing it over. If the service list is
     * not equal to this.playlist but matches the new one, the new list's current index is taken
     * from the service; a non-matching service list makes the method return without replacing it.
     * Example: service index 2 no longer holds the playing item, so the item is searched in the
     * new list, say found at 5, and index 5 becomes current; if neither item nor uri is found the
     * index stays as it was.
     */
    private void applyPlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist svcplaylist = this.audioService.getPlaylist();
            if (svcplaylist != null) {
                Playlist.prepare();
                // Compares with the field this.playlist rather than the parameter; both callers
                // pass this.playlist, so the two are the same list.
                if (!svcplaylist.isEqualTo(this.playlist)) {
                    if (!svcplaylist.matches(playlist)) {
                        return;
                    }
                    int svctrack = svcplaylist.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the item the
                    // service is playing.
                    if (svctrack == -1 || !AudioItem.areSame(svcplaylist.getItem(svctrack), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            svctrack = playlist.indexOf(item);
                            if (svctrack == -1) {
                                svctrack = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            svctrack = -1;
                        }
                    }
                    if (playlist.isValidIndex(svctrack)) {
                        playlist.setCurrentIndex(svctrack);
                    }
                }
                // Copies the service's playback state so rows show the same playing, paused or
                // stopped status.
                playlist.state = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Refreshes title, elapsed time, progress loop and play/pause buttons from the service, but
     * only when it is playing this activity's playlist. The title is re-read only when
     * trackTitleView was cleared (after playTrack or onStop), so an error or broadcast title set
     * meanwhile is not overwritten.
     */
    void updatePlaybackUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int curPosition = this.audioService.getPosition();
                if (curPosition != -1) {
                    setTimeText(TimeFormatter.format(curPosition));
                } else {
                    setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Removing before posting keeps at most one progress loop running when this
                    // method is called repeatedly.
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Makes row index current, hands the playlist to the service and starts the play action with
     * the index as TRACK_INDEX. Nothing is sent when the adapter has no item at index or the
     * service is not connected. recyclerView must already exist.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi re-read the
            // now-playing text for the new track.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarted = true;
                // Flag 1 is Context.BIND_AUTO_CREATE; the connection callback then calls
                // updatePlaybackUi, so the else branch is only needed when already bound.
                bindService(intent, this.playbackConnection, 1);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Looks the view up lazily because onCreate never fetches it directly; does nothing if the
     * layout has no time_current view.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the title survives recreation
     * through onSaveInstanceState even when the view is missing.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * False when either side has no playlist; matches decides whether the service's list is the
     * same playlist as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * True only when the cache service is connected, the uri is non-empty and the file at the
     * cache service's path for that uri exists on disk.
     */
    private boolean isCacheFilePresent(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getPath(uri)).exists();
    }

    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    /**
     * Also forces the time text visible, so stopping mid-blink never leaves it hidden; without a
     * time view nothing is stopped.
     */
    private void stopBlinking() {
        if (this.blinkTask != null && this.timeCurrentView != null) {
            this.blinkTask.stop();
            this.timeCurrentView.setVisibility(0);
        }
    }

    /**
     * Sets seek bar and time text back to zero, looking the seek bar up lazily since onStop drops
     * the reference.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Second step of a set-as-sound request, checking the external-storage write permission. When
     * granted, menu codes 1, 2 and 3 are mapped to sound types 1, 2 and 4 and applied at once;
     * otherwise it shows a rationale dialog or asks directly, using the menu code as request code
     * so onRequestPermissionsResult can map it back.
     */
    private void requestSoundPermissionThenSet(int wrappedMenuItemType, int trackNumber) {
        this.permissionRequestCode = wrappedMenuItemType;
        this.pendingTrackIndex = trackNumber;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission is still
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the OK button and -2 for Cancel; the request is made
                        // only on OK, and every other outcome drops the pending request.
                        switch (which) {
                            case -2:
                                Radio187110.this.permissionRequestCode = -1;
                                Radio187110.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio187110.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio187110.this.permissionRequestCode);
                                break;
                            default:
                                Radio187110.this.permissionRequestCode = -1;
                                Radio187110.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio187110.this.permissionRequestCode = -1;
                        Radio187110.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, wrappedMenuItemType);
            }
        } else {
            // Example: alarm (menu code 3) on row 7 calls setAsSound(7, 4); codes outside 1 to 3
            // only clear the pending state.
            switch (wrappedMenuItemType) {
                case 1:
                    setAsSound(trackNumber, 1);
                    break;
                case 2:
                    setAsSound(trackNumber, 2);
                    break;
                case 3:
                    setAsSound(trackNumber, 4);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Returns true when no telephony service is available or its phone type is anything other than
     * 0 (PHONE_TYPE_NONE). The context menu offers the ringtone item only when this is true, and
     * setAsSound refuses a ringtone when it is false.
     */
    private boolean isTelephonyAbsent() {
        TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
        return telephony == null || telephony.getPhoneType() != 0;
    }

    /**
     * Sends one playlist row to SetRingtoneService with the item, the playlist folder and sound
     * type ringtone (1, 2 or 4). It stops with a long toast when external storage is not mounted,
     * there is no playlist, the row is out of range, the item is a live stream, or a ringtone is
     * asked for while isTelephonyAbsent is false.
     */
    private void setAsSound(int rowAtPoint, int ringtone) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem trackItem;
                if (this.playlist.isValidIndex(rowAtPoint)) {
                    trackItem = this.playlist.getItem(rowAtPoint);
                } else {
                    trackItem = null;
                }
                if (trackItem != null) {
                    if (trackItem.trackType.isLiveStream()) {
                        // getSoundTypeName throws IllegalArgumentException for any type other than
                        // 1, 2 or 4, so callers must keep to those values.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtone)), 1).show();
                    } else if (!isTelephonyAbsent() && ringtone == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_TYPE", ringtone);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtone)), 1).show();
        }
    }

    /**
     * Below API 23 there is no separate write-settings grant, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step when settings cannot be written: stores the pending request and asks for
     * confirmation before opening the system screen that grants write-settings to this package.
     * The answer comes back in onActivityResult, which continues with the storage-permission step.
     */
    private void requestWriteSettingsPermission(int ringtone, int rowAtPoint) {
        this.permissionRequestCode = ringtone;
        this.pendingTrackIndex = rowAtPoint;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio187110.this.permissionRequestCode = -1;
                        Radio187110.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent manage = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        manage.setData(Uri.parse("package:com.mivorio.dev647204.app656641"));
                        // The result is delivered to onActivityResult with
                        // REQUEST_ANDROID_M_WRITE_SETTINGS; the pending fields are kept for it.
                        Radio187110.this.startActivityForResult(manage, REQUEST_ANDROID_M_WRITE_SETTINGS);
                        break;
                    default:
                        Radio187110.this.permissionRequestCode = -1;
                        Radio187110.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio187110.this.permissionRequestCode = -1;
                Radio187110.this.pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item, since dialog 3 needs one to
                // fetch from.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && isTelephonyAbsent()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Passes this activity and the "material" key to the shared checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Inflates the radio controls, wires buttons and list, restores track-info and refresh state
     * from a saved bundle, and obtains the playlist: from the manager when the resources need
     * expanding, otherwise built directly from the four resource arrays. When the manager is
     * already loading or expanding, it waits for that broadcast instead of starting another
     * request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio187110_activity_title);
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            musicStub.setInflatedId(-1);
            if (musicStub.inflate() == null) {
                // 8 is View.GONE, hiding the stub space when nothing was inflated.
                musicStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentIndex == -1) {
            this.accentIndex = AppInfo.getThemeColor(this);
        }
        boolean resuming = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(SAVEDINSTANC_SHOWING_TRACKINFO);
            this.lastBadHtml = savedInstanceState.getString(SAVEDINSTANCE_LAST_BADHTML);
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVEDINSTANCE_TRACKINFO);
            // A fetch in flight or an open info dialog counts as resuming, which makes the
            // playlist load below accept a saved file of any age.
            resuming = this.gettingTrackInfoItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString(SAVEDINSTANCE_TRACKINFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(SAVEDINSTANCE_TRACKINFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(SAVEDINSTANCE_TRACKINFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(SAVEDINSTANCE_TRACKINFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(SAVEDINSTANCE_TRACKINFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(SAVEDINSTANCE_TRACKINFO_DESC);
            this.trackInfoScrollY = savedInstanceState.getInt(SAVEDINSTANCE_TRACKINFO_SCROLLY, 0);
            this.statusText = savedInstanceState.getString(SAVEDINSTANCE_STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh start (no saved bundle) may auto-play; see the initial sync in
        // playbackConnection and refreshList.
        this.needsInitialSync = savedInstanceState == null;
        if (!Radio187110_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio187110_track_types, R.array.Radio187110_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: fresh start without track info gives loadPlaylist(86400000), a saved
                // file up to 24 hours old; resuming the dialog gives loadPlaylist(0).
                loadPlaylist((!this.showingTrackInfo && !resuming) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio187110/radio_playlist_656641_647204_187110";
                Playlist.PlaylistBuilder builder2 = builder.fromResources(this, R.array.Radio187110_track_files, R.array.Radio187110_track_titles, R.array.Radio187110_track_descriptions, R.array.Radio187110_track_types);
                builder2.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder2.shuffleMode = getPlaylistMode();
                builder2.repeatMode = Playlist.RepeatMode.OFF;
                builder2.ownerClassName = getClass().getName();
                // Non-expandable lists need no service round trip, so the list is built and shown
                // synchronously here.
                this.playlist = builder2.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio187110_track_types, R.array.Radio187110_track_files);
                // After recreation these values came from the saved bundle instead, so they are
                // only recomputed on a fresh start.
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio187110_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive the control colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int contrastingColor) {
        if (actionBarColor != -1) {
            this.swatchColor = actionBarColor;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(contrastingColor);
    }

    /**
     * Chooses the control colour, from the toolbar theme when colorOverride is -1 and otherwise
     * from the override, then tints play, pause and stop icons with SRC_IN (icon shape kept,
     * colour replaced) and colours the title and time texts. secondaryColor is derived as a tint
     * of the toolbar colour against primaryColor.
     */
    private void applyThemeColors(int colorOverride) {
        if (colorOverride == -1) {
            int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                this.primaryColor = ThemeUtils.getControlColor(ThemeUtils.getToolbarColor(this, toolbarThemeRes));
            }
        } else {
            this.primaryColor = colorOverride;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarThemeRes2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes2 != 0) {
            this.secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarColor(this, toolbarThemeRes2), this.primaryColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView view2 = (ImageView) findViewById(R.id.pause);
        if (view2 != null) {
            view2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view3 = (TextView) findViewById(R.id.track_title);
        if (view3 != null) {
            view3.setTextColor(this.primaryColor);
        }
        TextView view4 = (TextView) findViewById(R.id.time_current);
        if (view4 != null) {
            view4.setTextColor(this.primaryColor);
        }
        ImageView view5 = (ImageView) findViewById(R.id.stop);
        if (view5 != null) {
            view5.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio187110_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev647204.app656641.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playbackConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev647204.app656641.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev647204.app656641.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev647204.app656641.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.mivorio.dev647204.app656641.Radio187110.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.mivorio.dev647204.app656641.Radio187110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.mivorio.dev647204.app656641.Radio187110.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.mivorio.dev647204.app656641.Radio187110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.mivorio.dev647204.app656641.Radio187110.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter3);
            }
        }
        // Brings the controls up to date immediately if the service is still connected from
        // before; otherwise the connection callback does it.
        updatePlaybackUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfoItem != null) {
            outState.putParcelable(SAVEDINSTANCE_TRACKINFO, this.gettingTrackInfoItem);
        }
        outState.putString(SAVEDINSTANCE_LAST_BADHTML, this.lastBadHtml);
        outState.putBoolean(SAVEDINSTANC_SHOWING_TRACKINFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt(SAVEDINSTANCE_TRACKINFO_SCROLLY, this.trackInfoScrollY);
            }
        }
        outState.putString(SAVEDINSTANCE_TRACKINFO_TITLE, this.trackInfoTitle);
        outState.putString(SAVEDINSTANCE_TRACKINFO_ALBUM, this.trackInfoAlbum);
        outState.putString(SAVEDINSTANCE_TRACKINFO_ARTIST, this.trackInfoArtist);
        outState.putString(SAVEDINSTANCE_TRACKINFO_YEAR, this.trackInfoYear);
        outState.putString(SAVEDINSTANCE_TRACKINFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(SAVEDINSTANCE_TRACKINFO_DESC, this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString(SAVEDINSTANCE_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
        if (blinkTask != null) blinkTask.stop();
        if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
        if (this.playlistExpandable && !Radio187110_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceStarted) {
            // Unbinding when only serviceStarted is set covers a bind requested in onStart whose
            // connection has not arrived yet.
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ANDROID_M_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestSoundPermissionThenSet(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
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
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String label = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (label.length() > 0) {
                            label = label + " ";
                        }
                        label = label + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    label = buildTrackLabel(this.playlist.getCurrentItem());
                }
                String shareText = label.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.accentIndex)) : label;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is stored first so refreshList scrolls back to it after the
                // expanded list arrives.
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                // This screen has no current-track jump; the item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int rowAtPoint = item.getItemId();
        if (rowAtPoint != -1) {
            switch (item.getGroupId()) {
                // Settings permission comes first; the storage step runs from here only when
                // settings can already be written, otherwise from onActivityResult.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermissionThenSet(1, rowAtPoint);
                            break;
                        }
                        requestWriteSettingsPermission(1, rowAtPoint);
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermissionThenSet(2, rowAtPoint);
                            break;
                        }
                        requestWriteSettingsPermission(2, rowAtPoint);
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermissionThenSet(3, rowAtPoint);
                            break;
                        }
                        requestWriteSettingsPermission(3, rowAtPoint);
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem item2 = this.playlist.getItem(rowAtPoint);
                            if (item2 != null) {
                                String buf = buildTrackLabel(item2);
                                String shareText = buf.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.accentIndex)) : buf;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(rowAtPoint);
                        if (item2 != null) {
                            item2.trackType.isLiveStream();
                            this.gettingTrackInfoItem = item2;
                            // Only the item is stored here; onPrepareDialog for id 3 starts the
                            // actual lookup while the progress dialog is shown.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(rowAtPoint);
                        if (item2 != null && item2.isDownloadable() && !item2.trackType.isLiveStream()) {
                            // With the cache service connected the download is requested directly;
                            // otherwise an intent carries the uri and auto-play flag to the
                            // service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item2.uri, false, true);
                                break;
                            }
                            Intent intent2 = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item2.uri);
                            intent2.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", true);
                            startService(intent2);
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(rowAtPoint);
                        if (item2 != null && item2.isDownloadable() && !item2.trackType.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item2.uri, false, false);
                                break;
                            }
                            Intent intent3 = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item2.uri);
                            intent3.putExtra("com.mivorio.dev647204.app656641.extra.AUTOPLAY", false);
                            startService(intent3);
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item2 = this.playlist.getItem(rowAtPoint);
                        if (item2 != null) {
                            this.audioCacheService.cancel(item2.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(rowAtPoint);
                    break;
                case 15:
                    playTrack(rowAtPoint);
                    break;
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(rowAtPoint)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(rowAtPoint)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(rowAtPoint)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            // Releasing the player before zeroing the stored progress keeps the
                            // service from writing its position back over the reset.
                            this.audioService.releasePlayer();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(rowAtPoint), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(rowAtPoint), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            // Rows show cache progress and playback state, so the whole list is
                            // redrawn after a change.
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(rowAtPoint);
                        if (item2 != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.delete(item2.uri);
                                break;
                            }
                            Intent intent6 = new Intent("com.mivorio.dev647204.app656641.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent6.putExtra("com.mivorio.dev647204.app656641.extra.FROM_URI", item2.uri);
                            startService(intent6);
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

    /**
     * Replaces the refresh icon with an indeterminate progress view; before the options menu
     * exists the request is only remembered and applied in onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred request so a spinner is not shown after the work already finished.
     */
    void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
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
     * Applies playback broadcasts only while the service plays this activity's playlist. State
     * changes set buttons, blinking and progress and then redraw the rows; position changes update
     * seek bar and time; now-playing text changes set the title; error broadcasts show their
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio187110.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 0);
                    // Unknown state names return here because valueOf would throw
                    // IllegalArgumentException for them.
                    if (!AudioService.PlaybackState.isName(stateName)) return;
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (Radio187110.this.audioService != null) {
                                Radio187110.this.setTrackTitle(Radio187110.this.audioService.getNowPlayingText());
                            }
                            Radio187110.this.updatePlayPauseButtons(true);
                            Radio187110.this.stopBlinking();
                            if (Radio187110.this.seekBar != null) {
                                Radio187110.this.seekBar.setProgress(0);
                            }
                            Radio187110.this.setTimeText("0:00");
                            break;
                        case Stopped:
                            Radio187110.this.resetProgress();
                            Radio187110.this.updatePlayPauseButtons(false);
                            Radio187110.this.stopBlinking();
                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            if (Radio187110.this.statusText != null && !Radio187110.this.statusText.equals(Radio187110.this.getString(R.string.no_track))) {
                                Radio187110.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Radio187110.this.updatePlaybackUi();
                            Radio187110.this.updatePlayPauseButtons(true);
                            Radio187110.this.stopBlinking();
                            break;
                        case Paused:
                            Radio187110.this.updatePlayPauseButtons(false);
                            Radio187110.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Radio187110.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev647204.app656641.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio187110.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        Radio187110.this.seekBar.setProgress(position);
                        Radio187110.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        int position2 = intent.getIntExtra("com.mivorio.dev647204.app656641.extra.SEEK_POSITION", 0);
                        Radio187110.this.setTimeText(TimeFormatter.format(position2));
                    }
                } else if ("com.mivorio.dev647204.app656641.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = Radio187110.this.getString(R.string.no_track);
                    } else if (Radio187110.this.audioService != null && Radio187110.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio187110.this.statusText != null && !Radio187110.this.statusText.equals(Radio187110.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Radio187110.this.setTrackTitle(text);
                } else if (!"com.mivorio.dev647204.app656641.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev647204.app656641.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Radio187110.this.setTrackTitle(message);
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
     * Shows exactly one of play and pause: pause only when the service is playing and the playlist
     * is this one, play otherwise (8 is GONE, 0 VISIBLE). Missing buttons are looked up lazily and
     * skipped if absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * Builds the share text for one item wrapped in the listening_to string. Example: title T,
     * artist A, no album, year Y gives "T (A, Y)", followed by a space and the uri when the item
     * shows its url. An item without a title uses its uri alone, and a null item or one with
     * neither title nor uri yields "".
     */
    private String buildTrackLabel(AudioItem trackItem) {
        String nowPlayingLabel = "";
        if (trackItem != null) {
            nowPlayingLabel = trackItem.title;
            if (nowPlayingLabel == null || nowPlayingLabel.length() <= 0) {
                if (trackItem.uri == null || trackItem.uri.length() <= 0) {
                    nowPlayingLabel = "";
                } else {
                    nowPlayingLabel = trackItem.uri;
                }
            } else {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    String nowPlayingLabel2 = nowPlayingLabel + " (";
                    if (haveArtist) {
                        nowPlayingLabel2 = nowPlayingLabel2 + artist;
                        if (haveAlbum) {
                            nowPlayingLabel2 = nowPlayingLabel2 + ", " + album;
                        }
                        if (haveYear) {
                            nowPlayingLabel2 = nowPlayingLabel2 + ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingLabel2 = nowPlayingLabel2 + album;
                        if (haveYear) {
                            nowPlayingLabel2 = nowPlayingLabel2 + ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingLabel2 = nowPlayingLabel2 + year;
                    }
                    nowPlayingLabel = nowPlayingLabel2 + ")";
                }
                if (trackItem.showsUrl()) {
                    if (nowPlayingLabel.length() > 0) {
                        nowPlayingLabel = nowPlayingLabel + " ";
                    }
                    nowPlayingLabel = nowPlayingLabel + trackItem.uri;
                }
            }
        }
        return nowPlayingLabel.length() > 0 ? getString(R.string.listening_to, nowPlayingLabel) : "";
    }

    /**
     * Human-readable name for sound types 1, 2 and 4 used in toasts; any other value throws.
     */
    private String getSoundTypeName(int ringtonetype) {
        switch (ringtonetype) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtonetype);
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist: a cached flag is cleared
     * when caching is off or the file is missing, queued items are downloaded when auto-download
     * is on, playing or streaming marks on tracks other than the current one become STOPPED, and
     * the current track gets STREAMING, PLAYING or PAUSED from the service. Returns whether
     * anything changed.
     */
    final class CacheCleanupTask extends AsyncTask {
        Radio187110 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean auto_clean = CachePreferences.isCachingEnabled();
                boolean queue_all = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean lookForStreaming = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem curTrack = lookForStreaming ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    modified = false;
                    // isCancelled is checked before each track, so cancel(true) in onStop ends the
                    // pass early.
                    for (int tracks = 0; tracks < trackCount && !isCancelled(); tracks++) {
                        AudioItem currentTrack = this.activity.playlist.getItem(tracks);
                        if (currentTrack != null) {
                            String trackUri = currentTrack.uri;
                            boolean isCurrent = currentTrack.matches(curTrack);
                            if (this.activity.audioCacheService.contains(trackUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(trackUri);
                                // Example: caching on and the file present keeps the flag; caching
                                // off, or the file gone, clears it.
                                if (cacheItem.cached && !(auto_clean && this.activity.isCacheFilePresent(trackUri))) {
                                    this.activity.audioCacheService.setDownloaded(trackUri, false);
                                    modified = true;
                                }
                                CacheItem.CacheState att = cacheItem.state;
                                if (queue_all && att == CacheItem.CacheState.QUEUED) {
                                    if (currentTrack.isDownloadable() && !currentTrack.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.download(currentTrack.uri, false, false);
                                    }
                                } else if ((att == CacheItem.CacheState.PLAYING || att == CacheItem.CacheState.STREAMING) && (!lookForStreaming || !isCurrent)) {
                                    this.activity.audioCacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            if (lookForStreaming && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        this.activity.audioCacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags are reconciled;
                    // playback marks are left as they are.
                    int trackCount = this.activity.playlist.size();
                    modified = false;
                    for (int tracks2 = 0; tracks2 < trackCount && !isCancelled(); tracks2++) {
                        AudioItem currentTrack2 = this.activity.playlist.getItem(tracks2);
                        if (currentTrack2 != null) {
                            String trackUri2 = currentTrack2.uri;
                            if (this.activity.audioCacheService.contains(trackUri2) && this.activity.audioCacheService.getItem(trackUri2).cached && !(auto_clean && this.activity.isCacheFilePresent(trackUri2))) {
                                this.activity.audioCacheService.setDownloaded(trackUri2, false);
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.audioCacheService;
                }
                modified = false;
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text.setText(this.trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View header = this.trackInfoView.findViewById(R.id.artist_heading);
                View rule = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(8);
                    }
                    if (rule != null) {
                        rule.setVisibility(8);
                    }
                    if (text2 != null) {
                        text2.setVisibility(8);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(0);
                    }
                    if (rule != null) {
                        rule.setVisibility(0);
                    }
                    if (text2 != null) {
                        text2.setText(this.trackInfoArtist);
                        text2.setVisibility(0);
                    }
                }
                View header2 = this.trackInfoView.findViewById(R.id.album_heading);
                View rule2 = this.trackInfoView.findViewById(R.id.album_line);
                TextView text3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (header2 != null) {
                        header2.setVisibility(8);
                    }
                    if (rule2 != null) {
                        rule2.setVisibility(8);
                    }
                    if (text3 != null) {
                        text3.setVisibility(8);
                    }
                } else {
                    if (header2 != null) {
                        header2.setVisibility(0);
                    }
                    if (rule2 != null) {
                        rule2.setVisibility(0);
                    }
                    if (text3 != null) {
                        text3.setText(this.trackInfoAlbum);
                        text3.setVisibility(0);
                    }
                }
                View header3 = this.trackInfoView.findViewById(R.id.year_heading);
                View rule3 = this.trackInfoView.findViewById(R.id.year_line);
                TextView text4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (header3 != null) {
                        header3.setVisibility(8);
                    }
                    if (rule3 != null) {
                        rule3.setVisibility(8);
                    }
                    if (text4 != null) {
                        text4.setVisibility(8);
                    }
                } else {
                    if (header3 != null) {
                        header3.setVisibility(0);
                    }
                    if (rule3 != null) {
                        rule3.setVisibility(0);
                    }
                    if (text4 != null) {
                        text4.setText(this.trackInfoYear);
                        text4.setVisibility(0);
                    }
                }
                View header4 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View rule4 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView text5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (header4 != null) {
                        header4.setVisibility(8);
                    }
                    if (rule4 != null) {
                        rule4.setVisibility(8);
                    }
                    if (text5 != null) {
                        text5.setVisibility(8);
                    }
                } else {
                    if (header4 != null) {
                        header4.setVisibility(0);
                    }
                    if (rule4 != null) {
                        rule4.setVisibility(0);
                    }
                    if (text5 != null) {
                        text5.setText(this.trackInfoShoutcast);
                        text5.setVisibility(0);
                    }
                }
                View header5 = this.trackInfoView.findViewById(R.id.description_heading);
                View rule5 = this.trackInfoView.findViewById(R.id.description_line);
                TextView text6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (header5 != null) {
                        header5.setVisibility(8);
                    }
                    if (rule5 != null) {
                        rule5.setVisibility(8);
                    }
                    if (text6 != null) {
                        text6.setVisibility(8);
                    }
                    // Returning early on an empty description also skips restoring the scroll
                    // offset, which only matters when there is text to scroll.
                    return;
                }
                if (header5 != null) {
                    header5.setVisibility(0);
                }
                if (rule5 != null) {
                    rule5.setVisibility(0);
                }
                if (text6 != null) {
                    text6.setText(this.trackInfoDescription);
                    text6.setVisibility(0);
                    final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        // Posted so the scroll happens after the dialog has laid out its text;
                        // scrolling earlier has no content height to move into.
                        scroller.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroller.scrollTo(0, Radio187110.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem wrapped = this.gettingTrackInfoItem;
            if (wrapped != null) {
                if (wrapped.trackType.isLiveStream()) {
                    if (isNewErrorHtml(wrapped.uri)) {
                        this.gettingTrackInfoItem = wrapped;
                        Radio187110TrackInfoCallback callback = new Radio187110TrackInfoCallback(wrapped);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{wrapped.uri});
                    } else {
                        // A live stream whose uri equals lastBadHtml shows its item info at once
                        // with empty station data instead of fetching again.
                        showTrackInfo(wrapped, ShoutcastInfo.empty());
                    }
                    return;
                }
                this.gettingTrackInfoItem = wrapped;
                Radio187110TrackInfoCallback callback2 = new Radio187110TrackInfoCallback(wrapped);
                if (wrapped.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback2);
                    this.trackInfoTask = assetTask;
                    try {
                        String detailUri = wrapped.uri;
                        String assetDirectory = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "f" and uri "a.mp3" open "f/a.mp3"; a null or empty
                        // folder opens "a.mp3" as is.
                        String assetPath = assetDirectory != null && !"".equals(assetDirectory) ? assetDirectory + "/" + detailUri : detailUri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        // The dialog is removed through the handler rather than inside this
                        // callback, after the task and item fields are cleared.
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio187110.this.removeDialog(3);
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(callback2);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{wrapped.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio187110.this.removeDialog(3);
                        Radio187110.this.showToast(Radio187110.this.getString(R.string.error_could_not_get_selected_item));
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio187110.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio187110.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio187110.this.trackInfoTask != null) {
                            Radio187110.this.trackInfoTask.cancel(true);
                            Radio187110.this.trackInfoTask = null;
                            Radio187110.this.gettingTrackInfoItem = null;
                            Radio187110.this.removeDialog(3);
                        }
                    }
                });
                return waitDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Bridges a track-info task back into the activity: a finished lookup goes to showTrackInfo
     * for the item it was created with, and trackInfoComplete just removes the progress dialog.
     */
    class Radio187110TrackInfoCallback implements TrackInfoTaskCallback {
        private AudioItem trackItem;

        public Radio187110TrackInfoCallback(AudioItem item) {
            this.trackItem = item;
        }

        public final void trackInfoComplete() {
            Radio187110.this.removeDialog(3);
        }

        @Override
        public final void onTrackInfo(ShoutcastInfo info) {
            Radio187110.this.showTrackInfo(this.trackItem, info);
        }
    }

    /**
     * Receives a lookup result, clears the fetch fields at once and builds the dialog 2 strings on
     * the main thread: title plus the song title after a blank line, and a station block of online
     * status, current and unique listeners, peak, maximum and bitrate, one per line. Artist, album
     * and year are emptied so those sections stay hidden; then dialog 3 is removed and dialog 2
     * shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio187110.this.removeDialog(3);
                    // Compared by reference with ShoutcastInfo.empty(), the value passed when the
                    // remote lookup is skipped, which yields the plain item title and no station
                    // block.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            Radio187110.this.trackInfoTitle = item.title + lineBreak + lineBreak + result.getSongTitle();
                        } else {
                            Radio187110.this.trackInfoTitle = item.title;
                        }
                        Radio187110.this.trackInfoShoutcast = (result.status != 0 ? Radio187110.this.getString(R.string.metadata_status_online) : Radio187110.this.getString(R.string.metadata_status_offline)) + lineBreak + Radio187110.this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineBreak + Radio187110.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineBreak + Radio187110.this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineBreak + Radio187110.this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    } else {
                        Radio187110.this.trackInfoTitle = item.title;
                        Radio187110.this.trackInfoShoutcast = "";
                    }
                    Radio187110.this.trackInfoArtist = "";
                    Radio187110.this.trackInfoAlbum = "";
                    Radio187110.this.trackInfoYear = "";
                    Radio187110.this.trackInfoDescription = item.description;
                    Radio187110.this.trackInfoScrollY = 0;
                    Radio187110.this.showingTrackInfo = true;
                    Radio187110.this.showDialog(2);
                    Radio187110.this.isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri different from lastBadHtml, including every non-null uri while
     * lastBadHtml is still null.
     */
    private boolean isNewErrorHtml(String sbucket) {
        return sbucket != null && !sbucket.equals(this.lastBadHtml);
    }

    /**
     * One listener serves both buttons; callers tell OK (-1) and Cancel (-2) apart by the which
     * argument. Back or outside-touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Applies the shuffle mode to the local playlist and the service's playlist (which may be the
     * same object) and stores it under PLAYLIST_MODE in a preferences file separate from the one
     * saveListState uses. A null or empty message, as the options menu passes, shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist svcplaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (svcplaylist != null) {
            svcplaylist.shuffleMode = mode;
        }
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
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
     * Sets the repeat mode through the service and on the local playlist, stores it under
     * REPEAT_MODE and toasts only a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev647204.app656641.AudioActivity", 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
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
     * Reuses one Toast so quick successive messages replace the text shown instead of queueing; 0
     * is LENGTH_SHORT.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Priority: local playlist mode, then the service's mode, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev647204.app656641.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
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
}
